import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.avalon.framework.ExceptionUtil;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Generation 2 of the FOP process uses the FopFactory API.
 */
public class FopProcessGen2 {

  /**
   * This method does the conversation from a xml+xsl input to a pdf format
   *
   * @param xmlStream contains the xml formated print data
   * @param xslStream contains the xsl file for converting the xml data
   * @return the pdf document; errors are logged and the output written so far is returned
   * @throws Exception
   */
 public ByteArrayOutputStream convertXML2PDF(ByteArrayInputStream xmlStream, ByteArrayInputStream xslStream) throws Exception{

   FopFactory fopFactory = FopFactory.newInstance();
   FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
   foUserAgent.setCreator("Example Document Suite");
   foUserAgent.setAuthor("Example Document Suite");

   ByteArrayOutputStream outStream = new ByteArrayOutputStream();
   try{
     // This path is resolved against the working directory and read on every call, since each call
     // builds a new factory.
     fopFactory.setUserConfig(new File("fontconfig_gen2.xconf"));
     // FO that breaks the spec in ways FOP can tolerate is rendered instead of rejected.
     fopFactory.setStrictValidation(false);    // disable strict FO validation
     fopFactory.getRendererFactory().setRendererPreferred(true);

     // The Fop is created after the factory is configured, so the font config and validation
     // settings apply to it.
     Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, outStream);

     // Define the XSLT and it's parameters
     TransformerFactory tf = TransformerFactory.newInstance("com.icl.saxon.TransformerFactoryImpl", null);
     Transformer transformer = tf.newTransformer(sourceWithoutExternalEntities(xslStream));
     transformer.setErrorListener(new FopErrorListener());
     // Only a stylesheet declaring an xsl:param named versionParam sees this value.
     transformer.setParameter( "versionParam", "2.0");

     // The generated FO streams as SAX events straight into FOP, with no intermediate document.
     transformer.transform(sourceWithoutExternalEntities(xmlStream), new SAXResult(fop.getDefaultHandler()));
   }  catch (Exception e){
     // Failures stop here, so run still prints Success! and returns the bytes written so far,
     // possibly none.
     System.err.println("#### FOP Gen2: " + ExceptionUtil.printStackTrace(e));
   // in case of a FOP internal error, log it and return the output written so far
   }catch (Throwable ex) {
     System.err.println("#### FOP Gen2: " + ExceptionUtil.printStackTrace(ex));
   } finally {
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
   * This method does the conversation from a xml+xsl input to a pdf format
   *
   * @param xmlInput contains the xml formated print data
   * @param xslTemplate contains the xsl file for converting the xml data
   * @return the pdf document, or the error text as bytes if the conversion failed
   */
  public static byte[] run(byte[] xmlInput, byte[] xslTemplate ) {
    try{
      System.out.println("### FOP Gen2: Start Transforming...");
      ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlInput);  // xmlInput file byte
      ByteArrayInputStream xslStream = new ByteArrayInputStream(xslTemplate);  // stylesheet byte

      FopProcessGen2 generation2 = new FopProcessGen2();
      ByteArrayOutputStream outStream = generation2.convertXML2PDF(xmlStream, xslStream);
      System.out.println("#### FOP Gen2: Success!");

      return outStream.toByteArray();
    } catch(Exception e){
      System.err.println("#### FOP Gen2: " + ExceptionUtil.printStackTrace(e));
      String err = "ERROR Exception FOP Gen2: " + ExceptionUtil.printStackTrace(e);
      return err.getBytes();
    }catch (Throwable ex) { // in case of a FOP internal error
      System.err.println("#### FOP Gen2: " + ExceptionUtil.printStackTrace(ex));
      String err = "ERROR Throwable FOP Gen2: " + ExceptionUtil.printStackTrace(ex);
      return err.getBytes();
    }
  }

  public static void main(String[] args) throws Exception {
    // FopProcessGen2 <xml file> <xsl file> <pdf file>
    byte[] pdf = run(Files.readAllBytes(Paths.get(args[0])), Files.readAllBytes(Paths.get(args[1])));
    Files.write(Paths.get(args[2]), pdf);
  }
}
