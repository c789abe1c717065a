package ro.dalvetec.csstopdf;

/**
 * Runs the Oxygen PDF Chemistry application.
 *
 */
public class OxygenPDFChemistry {
  
	/**
	 * Main entry point for command line.
	 * 
	 * @param args The arguments.
	 */
	public static void main(String[] args) {
	  // Passes the arguments on unchanged. This class only gives an entry point in this package.
	  com.valtevik.chemistry.OxygenPDFChemistry.main(args);
	}
}
