import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.avalon.framework.ExceptionUtil;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Options;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Generation 1 of the FOP process uses the old FOP Driver API together with
 * an Avalon console logger.
 */
public class FopProcessGen1 {

  /**
   * This method does the conversation from a xml+xsl input to a pdf format
   *
   * @param xmlStream contains the xml formated print data
   * @param xslStream contains the xsl file for converting the xml data
   * @return a valid pdf document
   * @throws Exception
   */
 public ByteArrayOutputStream convertXML2PDF( ByteArrayInputStream xmlStream, ByteArrayInputStream xslStream) throws Exception{
   Driver driver = new Driver(); // driver will be garbage collected by system

   ConsoleLogger logger = new ConsoleLogger(ConsoleLogger.LEVEL_INFO);
   driver.setLogger(logger);
   // This is set through a static call, not on this driver.
   MessageHandler.setScreenLogger(logger);

   driver.setRenderer(Driver.RENDER_PDF);
   ByteArrayOutputStream outStream = new ByteArrayOutputStream();
   try{
     driver.setOutputStream(outStream);

     // Setup XSLT
     TransformerFactory factory = TransformerFactory.newInstance();

     // The stylesheet goes through the same entity-blocking reader as the data.
     Transformer transformer = factory.newTransformer(sourceWithoutExternalEntities(xslStream));
     // Errors are printed and the transform continues; fatal errors abort it and reach run.
     transformer.setErrorListener(new FopErrorListener());

     // Setup input for XSLT transformation
     Source src = sourceWithoutExternalEntities(xmlStream);

     // Resulting SAX events (the generated FO) must be piped through to FOP
     Result res = new SAXResult(driver.getContentHandler());

     // Start XSLT transformation and FOP processing
     transformer.transform(src, res);
   } finally {
     // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable after return.
     outStream.close();
   }
   return outStream;
 }

 private static Source sourceWithoutExternalEntities(InputStream in) throws Exception {
   SAXParserFactory spf = SAXParserFactory.newInstance();
   // XSLT and FO elements are recognized by namespace, so both inputs need a namespace-aware
   // parser.
   spf.setNamespaceAware(true);
   spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
   spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   XMLReader reader = spf.newSAXParser().getXMLReader();
   // Any external entity or DTD the parser still requests gets empty content, so nothing outside
   // the given bytes is read.
   reader.setEntityResolver(new EntityResolver() {
     public InputSource resolveEntity(String publicId, String systemId) {
       return new InputSource(new StringReader(""));
     }
   });
   return new SAXSource(reader, new InputSource(in));
 }

 /**
  * Loads the FOP options from the file fontconfig_gen1.xml in the working directory.
  */
 public static void initFont(){
   try{
     File configFile = new File("fontconfig_gen1.xml");
     new Options(configFile);
   } catch(Exception e){
     // Load failures are only printed and never reach the caller.
     System.err.println("#### FOP Gen1: " + ExceptionUtil.printStackTrace(e));
   }
 }

  /**
   * This method does the conversation from a xml+xsl input to a pdf format
   *
   * @param xmlInput contains the xml formated print data
   * @param xslTemplate contains the xsl file for converting the xml data
   * @return the pdf document, or the error text as bytes if the conversion failed
   */
  public static byte[] run(byte[] xmlInput, byte[] xslTemplate ){
    try{
      System.out.println("#### FOP Gen1: Start Transforming...");
      ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlInput);  // xmlInput file byte
      ByteArrayInputStream xslStream = new ByteArrayInputStream(xslTemplate);  // stylesheet byte

      FopProcessGen1 generation1 = new FopProcessGen1();
      ByteArrayOutputStream outStream = generation1.convertXML2PDF(xmlStream, xslStream);
      System.out.println("#### FOP Gen1: Success!");

      return outStream.toByteArray();
    } catch(Exception e){
      System.err.println("#### FOP Gen1: " + ExceptionUtil.printStackTrace(e));
      String err = "ERROR Exception FOP Gen1: " + ExceptionUtil.printStackTrace(e);
      // The error text replaces the PDF and is encoded in the platform default charset; only its
      // leading ERROR text tells the two apart.
      return err.getBytes();
    }catch (Throwable ex) { // in case of a FOP internal error
      System.err.println("#### FOP Gen1: " + ExceptionUtil.printStackTrace(ex));
      String err = "ERROR Throwable FOP Gen1: " + ExceptionUtil.printStackTrace(ex);
      return err.getBytes();
    }
  }

  public static void main(String[] args) throws Exception{
    // FopProcessGen1 <xml file> <xsl file> <pdf file>
    initFont();
    byte[] pdf = run(Files.readAllBytes(Paths.get(args[0])), Files.readAllBytes(Paths.get(args[1])));
    Files.write(Paths.get(args[2]), pdf);
  }
}
