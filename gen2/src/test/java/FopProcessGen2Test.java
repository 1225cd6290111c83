/*
 * Checks FopProcessGen2 in three ways. main writes a PDF whose text and document information
 * fields are verified. run on malformed XML must not produce a complete PDF. The contents of a
 * file named by an external entity must never reach the output. PDFBox parses every result, and
 * the temporary folder rule gives each test its own directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs with the repository root as working directory, as the start does.
 */
public class FopProcessGen2Test {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static byte[] xsl() throws Exception {
    return Files.readAllBytes(Paths.get("examples/items.xsl"));
  }

  @Test
  public void mainWritesPdfWithEveryItemAndVersion() throws Exception {
    File pdf = new File(tmp.getRoot(), "items.pdf");
    FopProcessGen2.main(new String[] {"examples/items.xml", "examples/items.xsl", pdf.getPath()});
    try (PDDocument doc = PDDocument.load(pdf)) {
      String text = new PDFTextStripper().getText(doc);
      for (String expected : new String[] {"Invoice header", "Delivery address", "Payment terms", "Version 2.0"}) {
        assertTrue(text, text.contains(expected));
      }
      // Author and creator are read from the PDF document information dictionary, so the rendering
      // must set both fields.
      assertEquals("Example Document Suite", doc.getDocumentInformation().getAuthor());
      assertEquals("Example Document Suite", doc.getDocumentInformation().getCreator());
    }
  }

  @Test
  public void malformedXmlGivesNoFinishedPdf() throws Exception {
    byte[] out = FopProcessGen2.run("<items><item>open".getBytes("UTF-8"), xsl());
    // ISO-8859-1 maps each byte to exactly one char, so searching for the end-of-file marker works
    // on binary data; without that marker the PDF was never finished.
    assertFalse(new String(out, "ISO-8859-1").contains("%%EOF"));
  }

  @Test
  public void externalEntityIsNotRead() throws Exception {
    File secret = tmp.newFile("secret.txt");
    Files.write(secret.toPath(), "TOPSECRET".getBytes("UTF-8"));
    // The SYSTEM id points at the secret file, and the second item references it, so resolving the
    // entity would put the marker into the text.
    String xml = "<!DOCTYPE items [<!ENTITY s SYSTEM \"" + secret.toURI() + "\">]>"
        + "<items><item>Visible</item><item>&s;</item></items>";
    // PDDocument.load throws on bytes that are not a parsable PDF, so the test also fails if run
    // returns something other than a PDF.
    try (PDDocument doc = PDDocument.load(FopProcessGen2.run(xml.getBytes("UTF-8"), xsl()))) {
      String text = new PDFTextStripper().getText(doc);
      assertTrue(text, text.contains("Visible"));
      assertFalse(text, text.contains("TOPSECRET"));
    }
  }
}
