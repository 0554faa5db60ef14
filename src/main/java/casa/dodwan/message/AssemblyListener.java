/*
 * Callback for a newly received fragment, given the document id, the fragment count and how many
 * fragments are still missing.
 */
package casa.dodwan.message;

public interface AssemblyListener {
	
	public void newFragmentReceived(String docId, int nbFragments, int nbMissingFragments) throws Exception;
	
}
