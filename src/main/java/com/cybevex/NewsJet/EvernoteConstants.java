/*
 * Holds Evernote session settings and turns arbitrary HTML into a stripped-down fragment for
 * notes. HTML2ENML parses the input with HtmlCleaner, drops a fixed set of tags and attributes,
 * and returns the body contents as markup.
 */
package com.cybevex.NewsJet;

import com.evernote.client.android.EvernoteSession;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class EvernoteConstants {
	// Replace the values below with your key and secret.
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	static String TAG = "NewsJet-Evernote";

	// Pick the service you want to integrate with.
	public static final EvernoteSession.EvernoteService EVERNOTE_HOST = EvernoteSession.EvernoteService.PRODUCTION;
	
	
    static public String HTML2ENML (String html) {
	    String CONST_TAG_BODY = "body";
	    HtmlCleaner cleaner = new HtmlCleaner();
	    // get configurable cleaner properties object
	    CleanerProperties props = new CleanerProperties();
	    // Entities are translated and reserved characters are written as numeric character
	    // references. Comments, doctype, XML declaration and unknown tags are left out of the
	    // output.
	    props.setTranslateSpecialEntities( true );
	    props.setTransResCharsToNCR( true );
	    props.setOmitComments(true);
	    props.setOmitDoctypeDeclaration( true );
	    props.setOmitXmlDeclaration( true );
	    props.setOmitUnknownTags( true );

        // Every tag in this comma-separated list is removed during cleaning, together with all of
        // its content.
        String pruneTags = "applet,button,blink,bgsound,embed,meta,form,frame,plaintext,base,basefont,dir,marquee,menu,noframes,noscript,optgroup,option,param,fieldset,frameset,ilayer,isindex,label,layer,legend,link,iframe,input,object,script,style,xml,select,head,textarea";
	    props.setPruneTags(pruneTags);
	    HtmlCleaner cl = new HtmlCleaner(props);
        TagNode tagNode = cl.clean(html);
        // Passing true walks the whole tree, so the attribute loop below reaches every nested
        // element and not only direct children.
        TagNode[] allNodes = tagNode.getAllElements(true);
        for (TagNode tagnode: allNodes) {
            tagnode.removeAttribute("id");
            tagnode.removeAttribute("class");
            tagnode.removeAttribute("onclick");
            tagnode.removeAttribute("ondblclick");
            tagnode.removeAttribute("on");
            tagnode.removeAttribute("accesskey");
            tagnode.removeAttribute("data");
            tagnode.removeAttribute("dynsrc");
            tagnode.removeAttribute("tabindex");
            tagnode.removeAttribute("data-chomp-id");
            tagnode.removeAttribute("data-asset-url");
            tagnode.removeAttribute("data-format");
            tagnode.removeAttribute("lj:user");
            tagnode.removeAttribute("valign");
        }
	    TagNode[] bodies = tagNode.getElementsByName(CONST_TAG_BODY, true);
	    // When the cleaned tree holds a body, only the markup inside the first one is returned, so
	    // the html, head and body wrappers are dropped.
	    if (bodies.length > 0) return cleaner.getInnerHtml(bodies[0]);
	    return cleaner.getInnerHtml(tagNode);
	  }	
}
