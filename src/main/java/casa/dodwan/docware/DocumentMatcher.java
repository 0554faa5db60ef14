package casa.dodwan.docware;

import casa.dodwan.util.Selector;
import casa.dodwan.util.Verbosity;

/** 
 * This class is a Selector retaining Documents that match a given regex.
 */

public class DocumentMatcher<DOC_TYPE extends Document> 
implements Selector<DOC_TYPE>
{
   private DOC_TYPE regex_;
   
   /**
    * This is a public field; enabling it prints one line to standard output per isMatchedBy call.
    */
   public Verbosity verbosity= new Verbosity();
   
   /**
    * @param regex will contain the Document used
    *              to match regexes against.
    */
   public DocumentMatcher(DOC_TYPE regex)
   {
      regex_ = regex;
   }
   
   /**
    * @return the regex used to perform pattern matching.
    */
   public DOC_TYPE getRegex()
   {
      return regex_;
   }
   
   /**
    * @param value is the document to be tested.
    * @return the result of the pattern matching.
    */
   public boolean isMatchedBy(DOC_TYPE value)
   {
      boolean result;
      // Any exception, including a null value, counts as no match instead of propagating.
      try 
      {
	  result = value.matches(regex_);
      }
      catch(Exception e)
      {
	  result = false;
      }
      if(verbosity.isEnabled()) 
      {
	 System.out.println("DocumentMatcher[" + regex_ + 
			    "].isMatchedBy(" + value +
			    "): " + result);
      }
      return result;
   }
   
   /**
    * This will set the pattern to be matched.
    */
   public void setRegex(DOC_TYPE regex)
   {
      regex_ = regex;
   }
}
