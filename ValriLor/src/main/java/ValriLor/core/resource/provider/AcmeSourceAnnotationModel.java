/*
 * Keeps the editor's marker annotations for one file in step with marker deltas. The constructor
 * attaches the model to the input's file and turns on marker listening. After that, update walks
 * each delta: it adds annotations for new markers, removes them for deleted ones, and for changed
 * markers either modifies the existing annotation or adds one.
 */
package ValriLor.core.resource.provider;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * AcmeSourceAnnotationModel class
 */
public class
	AcmeSourceAnnotationModel
extends
	ResourceMarkerAnnotationModel
{
	public
		AcmeSourceAnnotationModel (
			ASResourceProvider provider,
			IFileEditorInput input
		)
	{
		super (
			input.getFile()
		);
		_provider = provider;
		// Marker listening starts once the provider is stored; deltas then reach update.
		listenToMarkerChanges (
			true
		);
		_input = input;
	}
	
	protected void
		update (
			IMarkerDelta[] markerDeltas
		)
	{
		if (
			markerDeltas.length == 0
		) {
			return;
		}
		for (
			int i = 0; i < markerDeltas.length; ++i
		) {
			IMarkerDelta delta = markerDeltas[i];
			// Deltas of any other kind fall through the switch and leave the annotations
			// unchanged.
			switch (
				delta.getKind()
			) {
			case IResourceDelta.ADDED:
				addMarkerAnnotation (
					delta.getMarker()
				);
				break;
				
			case IResourceDelta.REMOVED:
				removeMarkerAnnotation (
					delta.getMarker()
				);
				break;
			
			case IResourceDelta.CHANGED:
				IMarker marker = delta.getMarker();
				// A changed marker may not have an annotation yet, so a missing one is added
				// rather than modified.
				if (
					getMarkerAnnotation (marker)==null
				) {
					addMarkerAnnotation (
						delta.getMarker()
					);
				}
				else {
					modifyMarkerAnnotation (
						delta.getMarker()
					);
				}
				break;
			}
		}
	}
	
	private final ASResourceProvider _provider;
	
	private IFileEditorInput _input;
}
