package peltaZa.elements;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.Scope;
import peltaZa.properties.AcmeProperty;

import java.io.IOException;

/**
 * This class records attachments between ports and roles.
 *
 */ 

public class AcmeAttachment extends AcmeElement {
  
	protected AcmePort attachedPort;
	protected AcmeRole attachedRole;
  
  /**
   * Represents an attachment between a port and a role.
   * 
   * @param p the attached port
   * @param r the role to which p is attached
   */
  public AcmeAttachment (AcmePort p, AcmeRole r) {
    // The port and role are stored as given, without copying and without null checks.
    attachedPort = p;
    attachedRole = r;
  }
  
  
  /**
   * Returns the scope for this element.
   * 
   * @return The scope of this element or null if there is none.
   */
  public Scope getScope () {
    return null;
  }


	/**
	 * Makes a copy of the attachment.
	 * 
	 * @return a copy of the attachment
	 */ 
	public AcmeElement copy () {
		// The copy shares the same port and role objects, so the copy equals the original.
		AcmeAttachment new_attachment = new AcmeAttachment(getPort(), getRole());
		copyProperties(new_attachment);
		copyRepresentations(new_attachment);
		return new_attachment;
	}
	
  /**
   * Returns true if the parameter object is an attachment with the same
   * ports and roles.
   * 
   * @param test the object being compared
   * @return whether test is an attachment with the same ports and roles
   */
	public boolean equals (Object test) {
		if (!(test instanceof AcmeAttachment)) {
			return false;
		} else {
			AcmeAttachment testA = (AcmeAttachment) test;
			// Identity comparison: attachments built from different port or role objects are
			// unequal even if their names match.
			if ((getPort() == testA.getPort()) && (getRole() == testA.getRole())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the port for the attachment.
	 * 
	 * @return the attached port
	 */ 
	public AcmePort getPort () {
		return attachedPort;
	}
   
	/**
	 * Sets the port for the attachment.
	 * 
	 * @param p The attached port
	 */ 
	public void setPort (AcmePort p) {
		attachedPort = p;
	}
  
	public AcmeRole getRole () {
		return attachedRole;
	}
  
	public void setRole (AcmeRole r) {
		attachedRole = r;
	}
  
	public String getPortNameAsString () {
		StringBuffer nameBuf = new StringBuffer();
		// With no port this yields "". Without a parent it yields just the port name, e.g. "p";
		// otherwise "c.p".
		if (attachedPort != null) {
			if (attachedPort.getParent() != null) {
				nameBuf.append(attachedPort.getParent().getName() + ".");
			}
			nameBuf.append(attachedPort.getName());
		}
		return nameBuf.toString();
	}
  
	public String getRoleNameAsString () {
		StringBuffer nameBuf = new StringBuffer();
		if (attachedRole != null) {
			if (attachedRole.getParent() != null) {
				nameBuf.append(attachedRole.getParent().getName() + ".");
			}
			nameBuf.append(attachedRole.getName());
		}
		return nameBuf.toString();
	}
  
	protected void export (AcmeOutputStream s, ExportLanguage exportLang) throws IOException {
    
		s.beginRegion(this);
    
		s.write("Attachment ");
		// Both ends and their parents must be set; unlike the name getters, a null here throws
		// NullPointerException.
		s.write(attachedPort.getParent().getName());
		s.write(".");
		s.write(attachedPort.getName());
		s.write(" to ");
		s.write(attachedRole.getParent().getName());
		s.write(".");
		s.write(attachedRole.getName());
    // Braces are written only when there are properties, so a bare attachment exports as
    // "Attachment c.p to k.r;".
    if (getNumberOfProperties() > 0) {
			s.writeln(""); s.indent(); s.writeln("{ ");
			
			// -------- write the properties
			
			AcmeEnumeration propsEnum = getProperties();
      // Creation order keeps the exported property order stable across runs.
      propsEnum.sortByCreationOrder();
			while (propsEnum.moreItems()) {
				AcmeProperty curProp = (AcmeProperty) propsEnum.getNextItem();
				if (exportLang==ExportLanguage.ARMANI) {
					curProp.exportArmani(s);
				} else {
					curProp.exportAcme(s);
				}
			}							
			s.write("}");
			s.unIndent();
		}

    s.writeln(";");

    s.endRegion(this); 	
  }
  
	public void exportAcme (AcmeOutputStream s) throws IOException, AcmeException {
		export (s, ExportLanguage.ACME);
	}
  
	public void exportArmani (AcmeOutputStream s) throws IOException, AcmeException {
		// Only the Armani form writes the element comment before the attachment.
		exportComment(s);
		export (s, ExportLanguage.ARMANI);
	}

}
