package peltaZa.elements;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.container.AcmeVector;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.filters.NoBaseClassesEnumFilter;
import peltaZa.core.globals.ExportLanguage;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.errorManagement.ElementTypecheckError;
import peltaZa.errorManagement.TypeRefResolutionError;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;

  /**
   * A connector type is a connector, so it has roles and common structure, plus an ordered list of
   * super types.
   */
  public class AcmeConnectorType 
  extends AcmeConnector
  implements AcmeElementType {
      
      /**
       * Holds only connector types, element prototypes and unresolved element types, as filtered
       * by addSuperType. resolveTypeReferences replaces unresolved entries in place.
       */
      AcmeVector     superTypes = new AcmeVector();
      
      public AcmeConnectorType(String typeName) {
          super(typeName, null);
      }
      
      /**
       * Retuns the name of this connector type.
       */
      public String getTypeName() {
          return getName();
      }
      
      /**
       * Sets the name of this connector type.
       */
      public void setTypeName(String typeName) 
      throws AcmeIllegalNameException {
          this.setName(typeName);
      }
      
      /**
       * Binds a super connector type.  This will add the entire
       * vocabulary encapsulated by the super type to this connector
       * type.  Only connector types, element prototypes and unresolved
       * element types are accepted; anything else is ignored.
       */
      public void addSuperType(AcmeElementType superType) {
          // Any other kind of type is silently dropped.
          if ((superType instanceof AcmeConnectorType) ||
              (superType instanceof AcmeUnresolvedElementType) ||
              (superType instanceof AcmeElementProtoType)) {
              superTypes.addItem((AcmeObject)superType);
          }
      }

      public void removeSuperType(AcmeElementType superType) {
          superTypes.removeItem((AcmeObject)superType);
      }

      public AcmeVector getSuperTypes() {
          // Returns the field itself, so changes made through it affect this type.
          return superTypes;
      }
      
      /**
      * Make a copy of this connector type with the same properties.
      */
      public AcmeElementType copyType() {
          // Copies the name, roles, common structure and super type list.
          AcmeConnectorType new_conn_type = new AcmeConnectorType(this.getTypeName());
          
          this.copyRoles(new_conn_type);
    
          this.copyCommonEltStructure(new_conn_type);
          
          this.superTypes.copyItems(new_conn_type.superTypes);
          return new_conn_type;
      }
      
      /**
       * Resolves names to objects that are declared as names.
       * For example, an unresolved element type is resolved to
       * an actual element type
       */
      public void resolveTypeReferences()
      {
          // Inherited resolution, including roles, runs before the super types are resolved.
          super.resolveTypeReferences();
          
          AcmeElementType     curType = null;
          AcmeType            resolvedType = null;
          
          for (int i=0; i<superTypes.getSize(); i++) {
              curType = (AcmeElementType)superTypes.getItemAt(i);
              if (curType instanceof AcmeUnresolvedElementType) {
                  AcmeUnresolvedElementType curUnresolvedType = (AcmeUnresolvedElementType)curType;
                  resolvedType = null;
                  // Lookup order: a family parent first, then a design parent, otherwise the
                  // parent design.
                  if (this.getParent() instanceof AcmeFamily) 
                      resolvedType = ((AcmeFamily)this.getParent()).getType(curUnresolvedType.getTypeName());
                  if (this.getParent() instanceof AcmeDesign) 
                      resolvedType = ((AcmeDesign)this.getParent()).getType(curUnresolvedType.getTypeName());
                  else if ((resolvedType == null) && (this.getParentDesign() != null)) 
                      resolvedType = this.getParentDesign().getType(curUnresolvedType.getTypeName());
                  
                  // An entry that cannot be resolved stays unresolved in the list, and an error is
                  // reported.
                  if (resolvedType == null) {
                      // Didn't resolve either the family or the design.
                      String errorMsg = "Unable to resolve supertype \"" + 
                                            curUnresolvedType.getTypeName() +
                                            "\" of connector type " + 
                                            this.getTypeName();
                      TypeRefResolutionError badTypeRefError = 
                              new TypeRefResolutionError(this, errorMsg, curUnresolvedType.getTypeName());
                      badTypeRefError.setUnresolvedRef(curUnresolvedType);
                      AcmeErrorManager.errorDetected(badTypeRefError);
                  }
                  else if (!(resolvedType instanceof AcmeConnectorType) &&
                            !(resolvedType instanceof AcmeElementProtoType)){
                      // The retrieved type is not a connector type.  This is an error.
                      String errorMsg = "Connector type \"" + 
                                            this.getTypeName() + 
                                            "\"'s supertype \"" +
                                            curUnresolvedType.getTypeName() +
                                            "\" is not a connector or element type.";
                      TypeRefResolutionError badTypeRefError = 
                              new TypeRefResolutionError(this, errorMsg, curUnresolvedType.getTypeName());
                      badTypeRefError.setUnresolvedRef(curUnresolvedType);
                      AcmeErrorManager.errorDetected(badTypeRefError);
                      resolvedType = null;
                  }
                  
                  // Replaced at the same index, so the order that lookupName depends on is kept.
                  if (resolvedType != null) {
                      // We've resolved a new type.  Attach it and the parent.
    
                      superTypes.setItemAt((AcmeObject)resolvedType, i);
                  }
              }
          }
      }
      
      /**
       * Retrieves item with matching name if it exists.  Otherwise
       * this performs lookup the ancestor list.
       *****
       * Note:  The super types are always searched first without
       * bubbling up; the bubble up parameter only applies to the
       * subsequent lookup through the ancestors.
       */
      public Object lookupName(String name, boolean bubbleUp) 
      {
          Object retObj = null;
          
          // A null name finds nothing. "self", in any case, is this type.
          if (name == null)     return null;
          if (name.equalsIgnoreCase("self"))
              return this;
              
          // Don't bubble up after looking up each object. If one of the objects
          // returns null, prevent the entire search from returning null.
          //
          // For now we search the super types in the order in which they were
          // added.  This is not specified in the Acme language definition and may cause
          // errors where names can be defined by multiple super types but should only
          // be found in one search.
          for (int i=0; (i<superTypes.getSize() && retObj == null); i++) 
          {
              AcmeElementType curSuperType = (AcmeElementType)superTypes.getItemAt(i);
              // Unresolved super types are skipped. Super types are searched before this type's
              // own roles and children, so a name found in a super type shadows a local one.
              if (!(curSuperType instanceof AcmeUnresolvedElementType)) {
                  retObj = curSuperType.lookupName(name, false);
              }
          }
          
          if (retObj == null) 
              retObj = super.lookupName(name, bubbleUp);
          
          return retObj;
      }
      
          /**
         * Verifies that the element typechecks.
         * Note:  This should not trigger instantiation paths nor should
         *   it generate errors or perform other actions that may change
         *   the underlying system.  Only if this element is a sub-class
         *   would it change references from names to actual objects.
         * Note:  This may need to generate typecheck errors internally
         *  and send them to the AcmeErrorManager.
         */
        public boolean typecheck()
        {
            // Same reporting as connector typecheck: repaired on success, otherwise one error,
            // causal or generic.
            boolean typechecks = AcmeTypeManager.typecheckConnectorType(this);
            if(typechecks) {
                AcmeErrorManager.errorRepaired(this);
                return true;
            }
            
            // else return the causal type error.
            AcmeError eltTypeError = null;
            eltTypeError = AcmeTypeManager.typecheckingErrorStack.popCausalError();
            if(eltTypeError != null) {
                AcmeErrorManager.errorDetected(eltTypeError);
                return false;
            }
            
            eltTypeError = new ElementTypecheckError(this, 
                                            "Connector Type " + this.getTypeName() + " does not typecheck.", this);
            AcmeErrorManager.errorDetected(eltTypeError);
            return false;
        }
        
        /*
         * Exports this connector type to an AcmeOutputStream.
         */
        public void exportAcme(AcmeOutputStream s) 
        throws IOException, AcmeException
        {
            exportEltType (s, "Connector Type", getChildrenToExport(), ExportLanguage.ACME);
        }
    
        /*
         * Exports this connector type to an Armani file.  Note, there's
         * not really a set format for the Armani language standard yet.
         */
        public void exportArmani(AcmeOutputStream s) 
        throws IOException, AcmeException
        {
            exportEltType (s, "Connector Type", getChildrenToExport(), ExportLanguage.ARMANI);
        }
        
        /**
         * Example: type "T" with super types A and B gives "Connector Type T extends A, B".
         * Entries dropped by NoBaseClassesEnumFilter are left out, and with none left there is no
         * "extends".
         */
        public String getTypeSignature() {
            StringBuffer buf = new StringBuffer("Connector Type "+getTypeName());
                    
            AcmeEnumeration superTypesEnum = this.getSuperTypes().enumerate(new NoBaseClassesEnumFilter());
            if (superTypesEnum.moreItems()) {
                AcmeElementType eltType = (AcmeElementType) superTypesEnum.getNextItem();
                buf.append(" extends "+eltType.getTypeName());
            }
    
            while (superTypesEnum.moreItems()) {
                AcmeElementType eltType = (AcmeElementType) superTypesEnum.getNextItem();
                buf.append(", "+eltType.getTypeName());
            }
            
            return buf.toString();
        }

      /* ---------------------------------------------------------------------- */
      /* --------------------------------- AcmeUIComponent Methods ------------- */
      /* ---------------------------------------------------------------------- */
      /**
       * Editing is not supported for connector types; does nothing.
       */
      public void edit()
      {
      } // end edit ()
      
} // end class AcmeConnectorType
