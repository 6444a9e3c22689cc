package ValriLor.util;

import ValriLor.ValriLorPlugin;

import peltaZa.designRules.DesignAnalysis;
import peltaZa.designRules.DesignRule;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeGroup;
import peltaZa.elements.AcmeGroupType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeRepresentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Gives out the plug-in's icons and keeps a cache of images made at run time.
 * <p>
 * Icons are named by ids such as <code>"ID_ERROR"</code>; each id maps to a file under
 * <code>icons/</code> beside the ValriLorPlugin class. An icon is loaded on first use (or all of them
 * by {@link #loadIcons()}) and kept for the life of the plug-in. The small variants fit in 16x16
 * pixels.
 * <p>
 * Images made at run time (previews, overviews, user pictures) are cached under a key by the
 * <code>createImage</code> methods until {@link #disposeImage(String)}. Parts that make and dispose
 * images themselves report them through {@link #imageCreated(String, Image)} and
 * {@link #imageDisposed(String, Image)}; between {@link #beginTrace()} and {@link #endTrace()} these
 * reports are traced and the images left undisposed are listed.
 */
public final class ImageManager {

	/** The size the small icons fit in. */
	private static final int SMALL_SIZE = 16;

	/** Icon id to file name under icons/. */
	private static final String[][] ICON_FILES = {
		{ "ID_BIG_ERROR", "big_error.gif" },
		{ "ID_CHANGE_TYPE", "change_type.gif" },
		{ "ID_CLEAR", "clear.gif" },
		{ "ID_CONSTRAINT_RUNNING", "constraint_running.gif" },
		{ "ID_ERROR", "error.gif" },
		{ "ID_FORM_BANNER", "form_banner.gif" },
		{ "ID_GOTO_ELEMENT", "goto_element.gif" },
		{ "ID_INHERITS", "inherits.gif" },
		{ "ID_NAV_UP", "nav_up.gif" },
		{ "ID_NAV_UP_DISABLED", "nav_up_disabled.gif" },
		{ "ID_NEW_ARMANI_RULE", "new_armani_rule.gif" },
		{ "ID_NEW_PROPERTY", "new_property.gif" },
		{ "ID_NO_VIS", "no_vis.gif" },
		{ "ID_OK", "ok.gif" },
		{ "ID_OUTLINE", "outline.gif" },
		{ "ID_OVERVIEW", "overview.gif" },
		{ "ID_SHOW_VIS_PROPERTIES", "show_vis_properties.gif" },
		{ "ID_STOPPED_CONSTRAINT", "stopped_constraint.gif" },
		{ "ID_TYPE_ERROR", "type_error.gif" },
		{ "ID_WARNING", "warning.gif" },
		// Model objects
		{ "ID_DESIGN", "design.gif" },
		{ "ID_FAMILY", "family.gif" },
		{ "ID_SYSTEM", "system.gif" },
		{ "ID_COMP", "comp.gif" },
		{ "ID_CONN", "conn.gif" },
		{ "ID_PORT", "port.gif" },
		{ "ID_ROLE", "role.gif" },
		{ "ID_GROUP", "group.gif" },
		{ "ID_ATTACHMENT", "attachment.gif" },
		{ "ID_BINDING", "binding.gif" },
		{ "ID_REPRESENTATION", "representation.gif" },
		{ "ID_PROPERTY", "property.gif" },
		{ "ID_RULE", "rule.gif" },
		{ "ID_ANALYSIS", "analysis.gif" },
		{ "ID_COMP_TYPE", "comp_type.gif" },
		{ "ID_CONN_TYPE", "conn_type.gif" },
		{ "ID_PORT_TYPE", "port_type.gif" },
		{ "ID_ROLE_TYPE", "role_type.gif" },
		{ "ID_GROUP_TYPE", "group_type.gif" },
		{ "ID_ELEMENT_TYPE", "element_type.gif" },
		{ "ID_PROPERTY_TYPE", "property_type.gif" },
	};

	/**
	 * This map is built once from ICON_FILES. If an id appeared twice, the later file would win.
	 */
	private static Map _iconFiles = new HashMap();
	static {
		for (int i = 0; i < ICON_FILES.length; i++)
			_iconFiles.put(ICON_FILES[i][0], ICON_FILES[i][1]);
	}

	/** Icon id to descriptor, image, small descriptor and small image. */
	private static Map _descriptors = new HashMap();
	/**
	 * These maps are guarded by the class lock. Every method that touches them is synchronized or
	 * is called from one that is.
	 */
	private static Map _icons = new HashMap();
	private static Map _smallDescriptors = new HashMap();
	private static Map _smallIcons = new HashMap();

	/** Key to image made by createImage. */
	private static Map _images = new HashMap();

	/** Images reported created and not yet reported disposed, with their tags. */
	private static Map _liveImages = new IdentityHashMap();
	private static boolean _tracing = false;
	private static Map _liveAtTraceStart = null;
	private static int _tracedCreations = 0;
	private static int _tracedDisposals = 0;

	private ImageManager() {
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		// Off the UI thread getCurrent() is null, and the default display is used instead.
		return display != null ? display : Display.getDefault();
	}

	/**
	 * Loads every icon that is not loaded yet.
	 */
	public static synchronized void loadIcons() {
		for (int i = 0; i < ICON_FILES.length; i++)
			getIcon(ICON_FILES[i][0]);
	}

	/**
	 * Returns the descriptor of an icon file, or null for an unknown id.
	 */
	public static synchronized ImageDescriptor getImageDescriptor(String id) {
		ImageDescriptor desc = (ImageDescriptor) _descriptors.get(id);
		if (desc == null) {
			String file = (String) _iconFiles.get(id);
			if (file == null) {
				Debug.warnln("ImageManager: unknown icon id " + id);
				return null;
			}
			// The path is resolved against the package of ValriLorPlugin, so the files must sit in
			// an icons folder beside that class.
			desc = ImageDescriptor.createFromFile(ValriLorPlugin.class, "icons/" + file);
			_descriptors.put(id, desc);
		}
		return desc;
	}

	/**
	 * Returns the icon, loading it on first use; null for an unknown id. The image belongs to the
	 * manager and must not be disposed.
	 */
	public static synchronized Image getIcon(String id) {
		Image icon = (Image) _icons.get(id);
		// A cached icon that someone disposed is loaded anew rather than handed out disposed.
		if (icon == null || icon.isDisposed()) {
			ImageDescriptor desc = getImageDescriptor(id);
			if (desc == null)
				return null;
			// With true, JFace gives its default missing image when the file cannot be read. So a
			// known id never yields null here.
			icon = desc.createImage(true, getDisplay());
			_icons.put(id, icon);
		}
		return icon;
	}

	/**
	 * Returns a descriptor of the icon that fits in 16x16 pixels: the icon's own descriptor if it
	 * fits, otherwise one of a scaled copy.
	 */
	public static synchronized ImageDescriptor getSmallImageDescriptor(String id) {
		ImageDescriptor small = (ImageDescriptor) _smallDescriptors.get(id);
		if (small == null) {
			ImageDescriptor desc = getImageDescriptor(id);
			if (desc == null)
				return null;
			ImageData data = desc.getImageData();
			// If the image data cannot be read, the original descriptor is kept unscaled.
			if (data == null || (data.width <= SMALL_SIZE && data.height <= SMALL_SIZE))
				small = desc;
			else
				small = ImageDescriptor.createFromImageData(scaleToFit(data));
			_smallDescriptors.put(id, small);
		}
		return small;
	}

	/**
	 * Returns the icon fitted in 16x16 pixels; the icon itself if it already fits.
	 */
	public static synchronized Image getSmallIcon(String id) {
		Image small = (Image) _smallIcons.get(id);
		if (small == null || small.isDisposed()) {
			Image icon = getIcon(id);
			if (icon == null)
				return null;
			Rectangle r = icon.getBounds();
			// An icon that already fits is stored as its own small icon, so both maps then hold
			// the same Image.
			if (r.width <= SMALL_SIZE && r.height <= SMALL_SIZE)
				small = icon;
			else
				small = new Image(getDisplay(), scaleToFit(icon.getImageData()));
			_smallIcons.put(id, small);
		}
		return small;
	}

	private static ImageData scaleToFit(ImageData data) {
		// The smaller ratio keeps the aspect ratio. For example, 32x24 gives min(0.5, 0.667) =
		// 0.5, so 16x12. A 400x1 strip gives 16x0, which zeroGuard raises to 16x1.
		double scale = Math.min((double) SMALL_SIZE / data.width, (double) SMALL_SIZE / data.height);
		return data.scaledTo(Utils.zeroGuard((int) (data.width * scale)), Utils.zeroGuard((int) (data.height * scale)));
	}

	/**
	 * Returns the small icon for an object of the model, chosen by its kind; null for anything
	 * that is no model object.
	 */
	public static Image getSmallImageByType(Object o) {
		String id = null;
		// Types are tested before the element kinds they extend, families before systems.
		if (o instanceof AcmeDesign)
			id = "ID_DESIGN";
		else if (o instanceof AcmeFamily)
			id = "ID_FAMILY";
		else if (o instanceof AcmeComponentType)
			id = "ID_COMP_TYPE";
		else if (o instanceof AcmeConnectorType)
			id = "ID_CONN_TYPE";
		else if (o instanceof AcmePortType)
			id = "ID_PORT_TYPE";
		else if (o instanceof AcmeRoleType)
			id = "ID_ROLE_TYPE";
		else if (o instanceof AcmeGroupType)
			id = "ID_GROUP_TYPE";
		else if (o instanceof AcmeElementType)
			id = "ID_ELEMENT_TYPE";
		else if (o instanceof AcmeSystem)
			id = "ID_SYSTEM";
		else if (o instanceof AcmeComponent)
			id = "ID_COMP";
		else if (o instanceof AcmeConnector)
			id = "ID_CONN";
		else if (o instanceof AcmePort)
			id = "ID_PORT";
		else if (o instanceof AcmeRole)
			id = "ID_ROLE";
		else if (o instanceof AcmeGroup)
			id = "ID_GROUP";
		else if (o instanceof AcmeAttachment)
			id = "ID_ATTACHMENT";
		else if (o instanceof AcmeBinding)
			id = "ID_BINDING";
		else if (o instanceof AcmeRepresentation)
			id = "ID_REPRESENTATION";
		else if (o instanceof AcmeProperty)
			id = "ID_PROPERTY";
		else if (o instanceof AcmePropertyType)
			id = "ID_PROPERTY_TYPE";
		else if (o instanceof DesignRule)
			id = "ID_RULE";
		else if (o instanceof DesignAnalysis)
			id = "ID_ANALYSIS";
		return id == null ? null : getSmallIcon(id);
	}

	/**
	 * Returns the image cached under the key, or makes one from the data and caches it.
	 */
	public static synchronized Image createImage(String key, ImageData data) {
		Image image = cachedImage(key);
		// With no cached image and null data, null is returned and nothing is cached.
		if (image == null && data != null) {
			image = new Image(getDisplay(), data);
			cacheImage(key, image);
		}
		return image;
	}

	/**
	 * Returns the image cached under the key, or reads one from the stream and caches it. The
	 * stream is closed in either case.
	 */
	public static synchronized Image createImage(String key, InputStream stream) {
		// The finally block closes the stream even when a cached image is returned and the stream
		// is never read.
		try {
			Image image = cachedImage(key);
			if (image == null && stream != null) {
				try {
					image = new Image(getDisplay(), stream);
					cacheImage(key, image);
				} catch (SWTException e) {
					Debug.warnln("ImageManager: cannot read image " + key + ": " + e.getMessage());
				}
			}
			return image;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Debug.diagnoseln(e);
				}
			}
		}
	}

	/**
	 * Returns the image cached under the key, or loads the image file and caches it; null if the
	 * file cannot be read.
	 */
	public static synchronized Image createImage(String key, String filename) {
		Image image = cachedImage(key);
		if (image == null && filename != null) {
			try {
				image = new Image(getDisplay(), filename);
				cacheImage(key, image);
			} catch (SWTException e) {
				Debug.warnln("ImageManager: cannot read image file " + filename + ": " + e.getMessage());
			}
		}
		return image;
	}

	/**
	 * Returns the image cached under the key, or makes a blank one of the given size (at least
	 * 1x1) and caches it.
	 */
	public static synchronized Image createImage(String key, int width, int height) {
		Image image = cachedImage(key);
		if (image == null) {
			// A zero or negative size becomes 1. For example, createImage(k, 0, 10) makes a 1x10
			// image.
			image = new Image(getDisplay(), Utils.zeroGuard(width), Utils.zeroGuard(height));
			cacheImage(key, image);
		}
		return image;
	}

	/**
	 * Makes an image that the manager does not keep: the caller owns and disposes it. It is
	 * counted as created until it is reported disposed.
	 */
	public static Image createUnreferencedImage(ImageData data) {
		// This image is not put in _images, so disposeImage never touches it. It stays in
		// _liveImages until imageDisposed is called for it.
		Image image = new Image(getDisplay(), data);
		imageCreated("ImageManager.createUnreferencedImage", image);
		return image;
	}

	/**
	 * Disposes the image cached under the key and forgets it; nothing happens for an unknown key.
	 */
	public static synchronized void disposeImage(String key) {
		Image image = (Image) _images.remove(key);
		if (image != null) {
			// The report comes before dispose, and the entry is dropped from _liveImages whether
			// or not the image was already disposed.
			imageDisposed("ImageManager.disposeImage." + key, image);
			if (!image.isDisposed())
				image.dispose();
		}
	}

	private static Image cachedImage(String key) {
		Image image = (Image) _images.get(key);
		if (image != null && image.isDisposed()) {
			// Disposed by its user: drop it so a new one is made.
			_images.remove(key);
			imageDisposed("ImageManager.cachedImage." + key, image);
			image = null;
		}
		return image;
	}

	private static void cacheImage(String key, Image image) {
		_images.put(key, image);
		imageCreated("ImageManager.createImage." + key, image);
	}

	/**
	 * Records that an image was made; the tag says where.
	 */
	public static synchronized void imageCreated(String tag, Image image) {
		if (image == null)
			return;
		// The identity map gives each Image object its own entry regardless of equals. Reporting
		// the same image again only replaces its tag.
		_liveImages.put(image, tag);
		if (_tracing) {
			_tracedCreations++;
			Debug.traceln("ImageManager: created " + tag);
		}
	}

	/**
	 * Records that an image was disposed (or is about to be); the tag says where.
	 */
	public static synchronized void imageDisposed(String tag, Image image) {
		if (image == null)
			return;
		// Reporting an image that was never reported created changes nothing but the trace count.
		_liveImages.remove(image);
		if (_tracing) {
			_tracedDisposals++;
			Debug.traceln("ImageManager: disposed " + tag);
		}
	}

	/**
	 * Starts tracing the images reported created and disposed.
	 */
	public static synchronized void beginTrace() {
		_tracing = true;
		_tracedCreations = 0;
		_tracedDisposals = 0;
		// This snapshot lets endTrace count only the images made during the trace, not those live
		// before it.
		_liveAtTraceStart = new IdentityHashMap(_liveImages);
	}

	/**
	 * Ends the trace and reports the counts and the images made during the trace that are still
	 * undisposed.
	 */
	public static synchronized void endTrace() {
		// Without beginTrace the snapshot is null, so this guard also keeps the loop below from
		// failing.
		if (!_tracing)
			return;
		_tracing = false;
		int leftOver = 0;
		for (Iterator i = _liveImages.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Image image = (Image) entry.getKey();
			// Removing through the iterator avoids a ConcurrentModificationException while the map
			// is being walked.
			if (image.isDisposed()) {
				// Disposed without a report: no longer live.
				i.remove();
			} else if (!_liveAtTraceStart.containsKey(image)) {
				leftOver++;
				Debug.traceln("ImageManager: still undisposed: " + entry.getValue());
			}
		}
		// For example: 5 created, 3 disposed, 2 left undisposed, 40 live in all. The last count
		// includes images made before the trace.
		Debug.traceln("ImageManager: trace ended, " + _tracedCreations + " created, " + _tracedDisposals
			+ " disposed, " + leftOver + " left undisposed, " + _liveImages.size() + " live in all");
		_liveAtTraceStart = null;
	}
}
