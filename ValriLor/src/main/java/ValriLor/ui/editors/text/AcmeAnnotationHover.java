package ValriLor.ui.editors.text;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.MarkerAnnotation;

/**
 * Hover over a message should show the message
 */
public class AcmeAnnotationHover implements IAnnotationHover {

	/* (non-Javadoc)
	 * @see IAnnotationHover#getHoverInfo
	 */
    public String getHoverInfo(ISourceViewer sourceViewer, int lineNumber) {
            
	    sourceViewer.getDocument();
	    IAnnotationModel model = sourceViewer.getAnnotationModel();
	    
	    // brute force search over all annotations
	    for(Iterator iter = model.getAnnotationIterator(); iter.hasNext(); ) {
	        // The viewer's model also holds annotations of other kinds (quick diff), which carry no marker.
	        Object next = iter.next();
	        if (!(next instanceof MarkerAnnotation))
	            continue;
	        MarkerAnnotation annotation = (MarkerAnnotation) next;
	        IMarker marker = annotation.getMarker();
	        int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
	        // Viewer lines are zero-based and marker lines are one-based, so viewer line 4 matches
	        // marker line 5. A marker without a line reads as -1 and never matches.
	        if (line == lineNumber + 1) {
	            return marker.getAttribute(IMarker.MESSAGE, "");
	        }
	    }  	    
        // Returns null when no marker sits on the hovered line.
        return null;
    }

}
