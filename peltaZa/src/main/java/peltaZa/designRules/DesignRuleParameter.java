package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.core.io.ArmaniExportable;
import peltaZa.properties.AcmePropertyType;

import java.io.IOException;

/**
 * <p/>
 * DesignRuleParameter is the class used to represent a formal parameter of a
 * design rule. It lives only in a design rule definition's parameter list
 * (i.e., it does not represent an instantiated variable whose scope is a
 * formulaScope, etc.).
 * </p>
 *
 */
public class DesignRuleParameter extends AcmeObject implements ArmaniExportable {


    // ===========================================================
    // Attributes
    // ===========================================================

    protected String name;
    protected AcmeType paramType;


    // ===========================================================
    // Constructors
    // ===========================================================

    public DesignRuleParameter() {
        name = null;
        paramType = null;
    }

    public DesignRuleParameter(String name, AcmeType paramType) {
        this.name = name;
        this.paramType = paramType;
    }

    /**
     * The type object is shared with the source, not duplicated, so changes made through the type
     * are seen by both parameters.
     */
    public DesignRuleParameter(DesignRuleParameter copyFrom) {
        name = copyFrom.name;
        paramType = copyFrom.paramType;
    }


    // ===========================================================
    // API
    // ===========================================================

    /* (non-Javadoc)
       * @see peltaZa.AcmeObject#copy()
       */
    public DesignRuleParameter copy() {
        // Copies through the copy constructor, so the copy shares the same AcmeType object as this
        // parameter.
        DesignRuleParameter ret = new DesignRuleParameter(this);
        return ret;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    public AcmeType getType() {
        return paramType;
    }

    public void setType(AcmeType newType) {
        paramType = newType;
    }


    /**
     * Export errors are swallowed, so this returns an empty string when the Armani export fails
     * before its text is read.
     */
    public String toString() {
        String ret = "";
        try {
            AcmeOutputStream s = new AcmeOutputStream();
            exportArmani(s);
            s.flush();
            ret = s.toString();
            s.close();
        } catch (IOException e) {
        } catch (AcmeException e) {
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see peltaZa.AcmeObject#exportAcme(peltaZa.core.io.AcmeOutputStream)
     */
    public void exportAcme(AcmeOutputStream s) throws IOException, AcmeException {
    }

    /* (non-Javadoc)
     * @see peltaZa.AcmeObject#exportArmani(peltaZa.core.io.AcmeOutputStream)
     */
    public void exportArmani(AcmeOutputStream s) throws IOException, AcmeException {
        // Writes "name : TypeName", or just the name when no type is set. For example, a parameter
        // n of type T prints as "n : T".
        s.beginRegion(this);
        s.write(getName());
        if (getType() != null) {
            s.write(" : ");
            s.write(AcmePropertyType.typeRef(getType()));
        }
        s.endRegion(this);
    }

} // end DesignRuleParameter
