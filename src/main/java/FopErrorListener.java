import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * This ErrorListener logs XSL errors to System.err and ignores warnings.
 *
 */
public class FopErrorListener implements ErrorListener {
	/**
	 * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
	 */
	public void warning(TransformerException exc) {
		// do nothing
	}

	/**
	 * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
	 */
	public void error(TransformerException exc) throws TransformerException {
		 // Recoverable errors are only printed, so the transformation keeps going.
		 System.err.println(exc.getMessage());
	}

	/**
	 * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
	 */
	public void fatalError(TransformerException exc) throws TransformerException {
		 System.err.println(exc.getMessage());
		 // Rethrowing stops the transformation and passes the exception to whoever called
		 // transform.
		 throw exc;
	}
}
