/*
 * Loads a name-to-path map from config/businessKey.xml once per process and shares it through a
 * lazily created singleton. The private constructor parses the file with a validating DOM parser,
 * then copies each businessKey element's name and path children into a HashMap. Callers of
 * getBusinessKeyPath must handle a null or partial map. Log4j is configured from config/log4j.xml
 * when the class loads.
 */
package com.huawei.wcc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BusinessKeyConfig
{
    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( BusinessKeyConfig.class );

    /**
     * log4j config path
     */
    private static final String LOG4J_PATH = "config/log4j.xml";

    /**
     * businessKey file path
     */
    private static final String BUSINESS_KEY_FILE = "config/businessKey.xml";

    /**
     * businessKey file tag
     */
    private static final String BUSINESS_KEY_TAG = "businessKey";

    /**
     * businessKey name tag
     */
    private static final String BUSINESS_KEY_MAP_HEADER = "name";

    /**
     * businessKey path tag
     */
    private static final String BUSINESS_KEY_MAP_VALUE = "path";

    /**
     * businessKeyConfig instance
     */
    private static volatile BusinessKeyConfig INSTANCE;

    /**
     * business key name-path
     */
    private Map<String, String> businessKeyPaths;

    static
    {
        DOMConfigurator.configure( LOG4J_PATH );
    }

    /**
     * get instance method for businessKeyConfig
     * 
     * @return businessKeyConfig
     */
    public static BusinessKeyConfig getInstance()
    {
        // The first check skips the lock once the config is built. The volatile field makes the
        // constructed object visible to other threads. The second check stops two threads that
        // both saw null from parsing the file twice.
        if ( INSTANCE == null )
        {
            synchronized ( BusinessKeyConfig.class )
            {
                if ( INSTANCE == null )
                {
                    INSTANCE = new BusinessKeyConfig();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * get business key path method for get path info
     * 
     * @return business key path
     */
    public Map<String, String> getBusinessKeyPath()
    {
        // Returns the same map object each time, and null when the parse failed.
        return businessKeyPaths;
    }

    /**
     * parse file method for init
     */
    private BusinessKeyConfig()
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        Document document;
        try
        {
            // With validation on and the error handler below, a file that breaks its DTD is
            // rejected.
            documentBuilderFactory.setValidating( true );
            // These settings stop the parser from resolving external general and parameter
            // entities and turn on secure-processing limits.
            documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            documentBuilderFactory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Every callback throws, so even a warning ends the parse and lands in the catch
            // below.
            documentBuilder.setErrorHandler( new ErrorHandler()
                {
                    @Override
                    public void warning( SAXParseException exception ) throws SAXException
                    {
                        throw new SAXException();
                    }

                    @Override
                    public void error( SAXParseException exception ) throws SAXException
                    {
                        throw new SAXException();
                    }

                    @Override
                    public void fatalError( SAXParseException exception ) throws SAXException
                    {
                        throw new SAXException();
                    }
                } );
            document = documentBuilder.parse( new File( BUSINESS_KEY_FILE ) );
        }
        catch ( ParserConfigurationException | SAXException | IOException e )
        {
            LOGGER.error( "parse business key config fail , error" );
            // Returning here leaves businessKeyPaths null.
            return;
        }

        NodeList nodes = document.getElementsByTagName( BUSINESS_KEY_TAG );
        // The map is created only after a successful parse, so null means parse failure.
        businessKeyPaths = new HashMap<String, String>();

        for ( int i = 0; i < nodes.getLength(); i++ )
        {
            Element element = (Element) nodes.item( i );
            String businessKeyName = getTextContentFromElement( element, BUSINESS_KEY_MAP_HEADER );
            String businessKeyPath = getTextContentFromElement( element, BUSINESS_KEY_MAP_VALUE );
            // An empty name or path stops the loop, and the success message is not logged. For
            // entries A, B with an empty path, and C, the map holds only A.
            if ( businessKeyName.isEmpty() || businessKeyPath.isEmpty() )
            {
                LOGGER.error(
                    "business key name or path should not be empty , business key name : {} , business key path : {}",
                    businessKeyName, businessKeyPath );
                return;
            }
            this.businessKeyPaths.put( businessKeyName, businessKeyPath );
        }

        LOGGER.info( "parse business key config success" );
    }

    /**
     * get text by tag method for get business key info
     * 
     * @param element root tag of the content
     * @param tag tag of the info
     * @return string
     */
    private String getTextContentFromElement( Element element, String tag )
    {
        // Only the first descendant with that tag is used. Its text is returned untrimmed.
        return element.getElementsByTagName( tag ).item( 0 ).getTextContent();
    }
}
