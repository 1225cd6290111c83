/*
 * Exercises FopProcessGen1 end to end. main turns the example XML and stylesheet files into a PDF
 * file, and run turns XML and stylesheet bytes into output bytes. PDFBox then extracts the text,
 * so the assertions can look for expected strings. The example paths are relative, so the tests
 * depend on the working directory noted below. The rule gives each test a fresh temporary folder
 * that is removed afterwards.
 */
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
public class FopProcessGen1Test {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static byte[] xsl() throws Exception {
    return Files.readAllBytes(Paths.get("examples/items.xsl"));
  }

  /**
   * Parses the bytes as a PDF and returns the text of all its pages; try-with-resources closes the
   * document even if extraction throws.
   */
  private static String text(byte[] pdf) throws Exception {
    try (PDDocument doc = PDDocument.load(pdf)) {
      return new PDFTextStripper().getText(doc);
    }
  }

  @Test
  public void mainWritesPdfWithEveryItem() throws Exception {
    File pdf = new File(tmp.getRoot(), "items.pdf");
    FopProcessGen1.main(new String[] {"examples/items.xml", "examples/items.xsl", pdf.getPath()});
    String text = text(Files.readAllBytes(pdf.toPath()));
    for (String expected : new String[] {"Invoice header", "Delivery address", "Payment terms", "Version 1.0"}) {
      assertTrue(text, text.contains(expected));
    }
  }

  @Test
  public void malformedXmlReturnsErrorText() throws Exception {
    byte[] out = FopProcessGen1.run("<items><item>open".getBytes("UTF-8"), xsl());
    // A parse failure comes back as text inside the returned bytes rather than as a thrown
    // exception, so the test checks the prefix.
    assertTrue(new String(out).startsWith("ERROR Exception FOP Gen1"));
  }

  @Test
  public void externalEntityIsNotRead() throws Exception {
    File secret = tmp.newFile("secret.txt");
    Files.write(secret.toPath(), "TOPSECRET".getBytes("UTF-8"));
    // The entity's SYSTEM id is the secret file's URI, and the second item refers to it; if the
    // parser resolved it, the marker would appear in the PDF text.
    String xml = "<!DOCTYPE items [<!ENTITY s SYSTEM \"" + secret.toURI() + "\">]>"
        + "<items><item>Visible</item><item>&s;</item></items>";
    String text = text(FopProcessGen1.run(xml.getBytes("UTF-8"), xsl()));
    assertTrue(text, text.contains("Visible"));
    assertFalse(text, text.contains("TOPSECRET"));
  }
}
