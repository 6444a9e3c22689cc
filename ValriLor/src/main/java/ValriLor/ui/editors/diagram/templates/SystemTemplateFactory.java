/*
 * Builds new Acme model elements for GEF creation requests from one template, which is either an
 * Acme element type or a model class. A type template yields a component, connector, port or role
 * created with that type, which then records the type as instantiated and runs
 * instantiateElements. A class template yields an untyped element, chosen by the suffix of the
 * class name. The same template is returned as the object type.
 */
package ValriLor.ui.editors.diagram.templates;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;

import org.eclipse.gef.requests.CreationFactory;

public class SystemTemplateFactory implements CreationFactory {
	private Object _template;
	public SystemTemplateFactory(Class clazz) {
		_template = clazz;
	}
	public SystemTemplateFactory(AcmeElementType type) {
		_template = type;
	}
	public Object getNewObject() {
		AcmeElement element = null;
		if (_template instanceof AcmeElementType) {
			AcmeElementType newType = (AcmeElementType) _template;
			// Example: an AcmePortType template matches the third branch and gives an AcmePort
			// named "p" built with that type.
			if (newType instanceof AcmeComponentType)
				element = new AcmeComponent("comp", (AcmeComponentType) newType);
			else if (newType instanceof AcmeConnectorType)
				element = new AcmeConnector("conn", (AcmeConnectorType) newType);
			else if (newType instanceof AcmePortType)
				element = new AcmePort("p", (AcmePortType) newType);
			else if (newType instanceof AcmeRoleType)
				element = new AcmeRole("r", (AcmeRoleType) newType);
			element.addInstantiatedType(newType);
			element.instantiateElements();
		} else {
			Class objType = (Class) _template;
			String className = objType.getName();
			// Matching uses endsWith on the fully qualified name, so a class named AcmeComponent
			// in any package matches. A class that matches none of the four suffixes leaves
			// element null, and null is returned.
			if (className.endsWith("AcmeComponent"))
				element = new AcmeComponent("comp");
			else if (className.endsWith("AcmeConnector"))
				element = new AcmeConnector("conn");
			else if (className.endsWith("AcmePort"))
				element = new AcmePort("p");
			else if (className.endsWith("AcmeRole"))
				element = new AcmeRole("r");
		}
		return element;
	}
	public Object getObjectType() {
		return _template;
	}
}
