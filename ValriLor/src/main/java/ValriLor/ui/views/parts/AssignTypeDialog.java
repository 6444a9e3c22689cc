/*
 * Lets the user edit, for one element or one element type, which types it declares and, for an
 * element, which of those it instantiates, without changing the target itself. One constructor
 * picks element mode and the other picks type mode. createDialogArea copies the target's declared
 * and instantiated types (or its supertypes) into working vectors. It then fills a list of
 * available types and a checkable tree of current ones, and the >> and << buttons move types
 * between them. okPressed compares the working vectors with the target and leaves the differences
 * in four public sets, which the caller reads after the dialog closes and applies itself.
 */
package ValriLor.ui.views.parts;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.core.filters.PortTypeEnumFilter;
import peltaZa.core.filters.RoleTypeEnumFilter;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AssignTypeDialog extends Dialog {
	/**
	 * Each constructor sets one of these two and nulls the other; every mode-dependent method
	 * tests them in this order.
	 */
	AcmeElement _targetElement = null;
	AcmeElementType _targetElementType = null;

	/**
	 * Source of the offered types in element mode; the element constructor sets it to the element
	 * itself and setScope may replace it, while type mode never reads it.
	 */
	AcmeElement _scope;
	List _availableTypeList;
	Button _copyIntoButton;
	Button _moveOutOfButton;
	Tree _currentTypeList;
	/**
	 * Working copies filled in createDialogArea; the buttons and check boxes edit these, never the
	 * target, and in type mode _declared holds supertypes while _instantiated stays empty.
	 */
	Vector _declared;
	Vector _instantiated;
	
	/**
	 * Filled by okPressed with the types to add to or remove from the target; they stay empty
	 * until OK is pressed, and the two inst sets stay empty in type mode.
	 */
	public Set declAdditions = new HashSet();
	public Set declDeletions = new HashSet();
	public Set instAdditions = new HashSet();
	public Set instDeletions = new HashSet();
	
	
	/**
	 * Fills the available list from the scope's types, narrowed to the type kind matching the
	 * element; an element of none of the four kinds gets the whole unfiltered list, and _scope
	 * must be set before this runs.
	 */
	private void addAvailableTypes ( final AcmeElement element ) {
		AcmeEnumeration types = null;
		types = _scope.getAvailableTypes();
		
		if ( element instanceof AcmeComponent )
			types = types.castToAcmeVector().enumerate( new ComponentTypeEnumFilter() );
		else if ( element instanceof AcmeConnector )
			types = types.castToAcmeVector().enumerate( new ConnectorTypeEnumFilter() );
		else if ( element instanceof AcmePort )
			types = types.castToAcmeVector().enumerate( new PortTypeEnumFilter() );
		else if ( element instanceof AcmeRole ) 
			types = types.castToAcmeVector().enumerate( new RoleTypeEnumFilter() );
		
		// Each type is stored as widget data keyed by its name, which is how copyTypesInto maps a
		// selected name back to the type; a second type with the same name replaces the first
		// one's data.
		while ( types.moreItems() ) {
			AcmeElementType type = (AcmeElementType)types.getNextItem();
			_availableTypeList.add( type.getTypeName() );
			_availableTypeList.setData( type.getTypeName(), type );
		}
	}
	
	/**
	 * Type-mode counterpart: the candidates come from the type's own available types rather than
	 * _scope, and the type itself is filtered out so it is never offered as its own supertype.
	 */
	private void addAvailableTypes ( final AcmeElementType type ) {
		AcmeEnumeration types = type.getAvailableTypes();
		if ( type instanceof AcmeComponentType )
			types = types.castToAcmeVector().enumerate( new ComponentTypeEnumFilter() );
		else if ( type instanceof AcmeConnectorType )
			types = types.castToAcmeVector().enumerate( new ConnectorTypeEnumFilter() );
		else if ( type instanceof AcmePortType )
			types = types.castToAcmeVector().enumerate( new PortTypeEnumFilter() );
		else if ( type instanceof AcmeRoleType ) 
			types = types.castToAcmeVector().enumerate( new RoleTypeEnumFilter() );
	
		// Filter by the type itself (self-referencing).
		types = types.castToAcmeVector().enumerate (
				new AcmeObjectFilter() {
					// The enumeration keeps only objects for which test returns true, so
					// every available type but the type itself stays.
					public boolean test ( AcmeObject o ) {
						if ( o == type )
							return false;
						return true;
					}
				});
		
		while ( types.moreItems() ) {
			AcmeElementType t = (AcmeElementType)types.getNextItem();
			_availableTypeList.add( t.getTypeName() );
			_availableTypeList.setData( t.getTypeName(), t );
		}	
	}

	/**
	 * Appends one tree row per working-copy declared type without clearing the tree, so callers
	 * clear it first; rows start checked for instantiated types, and each declared name is taken
	 * out of the already filled available list so it cannot be copied in twice.
	 */
	private void addCurrentTypes () {
		for ( Iterator i = _declared.iterator(); i.hasNext(); ) {
			AcmeElementType type = (AcmeElementType)i.next();
			TreeItem item = new TreeItem(_currentTypeList, 0);
			item.setText( type.getTypeName() );
			item.setData( type );
			if ( _instantiated.contains( type ) )
				item.setChecked( true );
			// List.remove(String) throws when the name is absent, hence the indexOf guard.
			if ( _availableTypeList.indexOf( type.getTypeName() ) != -1 )
				_availableTypeList.remove( type.getTypeName() );
		}
	}

	/**
	 * Adds the selected available types to _declared, unchecked, then rebuilds the tree, which
	 * also drops them from the available list; e.g. with A declared, copying C gives rows A and C,
	 * and C leaves the left list.
	 */
	final void copyTypesInto () {
		String[] selection = _availableTypeList.getSelection();
		for ( int i = 0; i < selection.length; i++ ) {
			_declared.add( _availableTypeList.getData( selection[i] ) );
		}
		_currentTypeList.removeAll();
		addCurrentTypes();
	}

	/**
	 * Like copying, this edits only the working copies; the target keeps its types until the
	 * caller applies the sets that okPressed fills.
	 */
	final void moveTypesOutOf () {
		TreeItem[] selection =  _currentTypeList.getSelection();
		for ( int i = 0; i < selection.length; i++ ) {
			// An element's removed type leaves both vectors so it cannot stay instantiated without
			// being declared; a type target has no instantiated list.
			if ( _targetElement != null ) {
				_declared.remove( selection[i].getData() );
				_instantiated.remove( selection[i].getData() );
			}
			else if ( _targetElementType != null ) {
				_declared.remove( selection[i].getData() );
			}
		}

		// Both widgets are rebuilt from scratch so removed types reappear on the left, and the
		// available list must be filled before addCurrentTypes strips the still-declared names
		// from it.
		_availableTypeList.removeAll();
    _currentTypeList.removeAll();
    if ( _targetElement != null )
    	addAvailableTypes( _targetElement );
    else if ( _targetElementType != null )
      addAvailableTypes( _targetElementType );
    addCurrentTypes();
	}
	
	public AssignTypeDialog( Shell parentShell, AcmeElement element ) {
		super ( parentShell );
		_targetElementType = null;
		_targetElement = element;
		_scope = element;
	}

	/**
	 * _scope stays null here because addAvailableTypes(AcmeElementType) does not read it.
	 */
	public AssignTypeDialog( Shell parentShell, AcmeElementType type ) {
		super ( parentShell );
		_targetElement = null;
		_targetElementType = type;
		_scope = null;
	}

	protected Control createDialogArea ( Composite parent ) {
		Composite _parent = (Composite)super.createDialogArea( parent );
		Composite ret = new Composite( _parent, SWT.NONE );
		// The working copies are built here from the target's types as they are when the dialog
		// area is created.
		_declared = new Vector();
		_instantiated = new Vector();
		if ( _targetElement != null ) {
			for ( 	AcmeEnumeration declared = _targetElement.getDeclaredTypes(); 
			declared.moreItems(); ) _declared.add( declared.getNextItem() );
		
			for ( 	AcmeEnumeration instantiated = _targetElement.getInstantiatedTypes(); 
			instantiated.moreItems();	) _instantiated.add( instantiated.getNextItem() );
		}
		else if ( _targetElementType != null ) {
			AcmeEnumeration supers = _targetElementType.getSuperTypes().enumerate();
			for ( ; supers.moreItems(); )
				_declared.add(supers.getNextItem());
		}
		
		// Three columns: the title spans all of them, then a heading row with an empty label above
		// the buttons, then the available list, the button column and the tree, so widgets must be
		// created in this order.
		ret.setLayout ( new GridLayout( 3, false ) );
		Label label = new Label( ret, SWT.NONE );
		if ( _targetElement != null )
			label.setText( new StringBuffer("Assign type to ")
				.append( _targetElement.getName() ).toString() );
		else if ( _targetElementType != null )
			label.setText( new StringBuffer("Assign supertype to ")
				.append( _targetElementType.getTypeName() ).toString() );
		GridData lgd = new GridData();
		lgd.horizontalSpan = 3;
		label.setLayoutData( lgd );

		Label typeLabel = new Label( ret, SWT.NONE );
		typeLabel.setText( "Available types:" );

		new Label( ret, SWT.NONE ); // For alignment.    

		Label curTypeLabel = new Label( ret, SWT.NONE );
		curTypeLabel.setText( "Current types:" );
		
		int flags = SWT.MULTI | SWT.V_SCROLL | SWT.BORDER;
		if  ( _targetElement != null && _targetElementType == null ) 
			flags |= SWT.CHECK;
		_availableTypeList = new List( ret, flags);
		GridData atgd = new GridData( GridData.FILL_BOTH );
		atgd.horizontalAlignment = GridData.FILL;
		atgd.verticalAlignment = GridData.FILL;
		_availableTypeList.setLayoutData( atgd );
		// Filled before the tree exists so that addCurrentTypes below can remove names that are
		// already declared.
		if ( _targetElement != null )
			addAvailableTypes( _targetElement );
		else if ( _targetElementType != null )
			addAvailableTypes( _targetElementType );
		
		Composite buttons = new Composite( ret, SWT.NONE );
		buttons.setLayout( new RowLayout( SWT.VERTICAL ) );
		_copyIntoButton = new Button( buttons, SWT.PUSH );
		_copyIntoButton.setText( ">>" );
		_copyIntoButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent evt ) {
				copyTypesInto();
			}
		});
		_moveOutOfButton = new Button( buttons, SWT.PUSH );
		_moveOutOfButton.setText( "<<" );
		_moveOutOfButton.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent evt ) {
				moveTypesOutOf();
			}
		});
		
		
	
		// Created after the button column so it lands in the third grid column; its check boxes
		// mark which declared types are instantiated.
		_currentTypeList = new Tree( ret, SWT.CHECK | SWT.MULTI | SWT.BORDER );
		addCurrentTypes();
		GridData vtgd = new GridData( GridData.FILL_BOTH );
		vtgd.horizontalAlignment = GridData.FILL;
		vtgd.verticalAlignment = GridData.FILL;
		_currentTypeList.setLayoutData( vtgd );
		_currentTypeList.addSelectionListener( new SelectionListener() {
			public void widgetDefaultSelected( SelectionEvent evt ) {
			}
			public void widgetSelected( SelectionEvent evt ) {
				// Only check toggles change _instantiated; the current check state decides whether
				// the type is added to or removed from it.
				if ( evt.item instanceof TreeItem && evt.detail == SWT.CHECK )
					if ( ((TreeItem)evt.item).getChecked() )
						_instantiated.add( evt.item.getData() );
					else
						_instantiated.remove( evt.item.getData() );
			}
		});
		
		
		// Returns the dialog's own area, which holds the three-column composite built above.
		return _parent;
	}

	/**
	 * Additions are working-copy types the target lacks, and deletions are target types no longer
	 * in the working copies; e.g. target declares A and B, the user removes B and copies in C,
	 * giving declAdditions {C}, declDeletions {B}, and instDeletions {B} if B was instantiated.
	 */
	protected void okPressed () {
		if ( _targetElement != null ) {
			for ( Iterator d = _declared.iterator(); d.hasNext(); ) {
				AcmeElementType type = (AcmeElementType)d.next();
				if ( !_targetElement.declaresType( type ) )
					declAdditions.add( type );
			}
	
			for ( Iterator i = _instantiated.iterator(); i.hasNext(); ) {
				AcmeElementType type = (AcmeElementType)i.next();
				if ( !_targetElement.instantiatesType( type ) )
					instAdditions.add( type );
			}
		
			// Types removed by moveTypesOutOf are still on the target, so they appear in
			// declDeletions.
			for ( AcmeEnumeration de = _targetElement.getDeclaredTypes(); de.moreItems(); ) {
				Object type = de.getNextItem();
				if ( !_declared.contains( type ) )
					declDeletions.add( type );
			}
			
			for ( AcmeEnumeration in = _targetElement.getInstantiatedTypes(); in.moreItems(); ) {
				Object type = in.getNextItem();
				if ( !_instantiated.contains( type ) )
					instDeletions.add( type );
			}
		}
		else if ( _targetElementType != null ) {
			// Type mode compares against the supertypes, so only the decl sets are filled.
			for ( Iterator d = _declared.iterator(); d.hasNext(); ) {
				AcmeElementType type = (AcmeElementType)d.next();
				if ( !_targetElementType.getSuperTypes().contains( type ) )
					declAdditions.add( type );
			}
			
			for ( AcmeEnumeration de = _targetElementType.getSuperTypes().enumerate(); de.moreItems(); ) {
				Object type = de.getNextItem();
				if ( !_declared.contains( type ) )
					declDeletions.add( type );
			}
		}	
		
		super.okPressed();
	}

	/**
	 * Replaces the element-mode scope; it affects the available list only if called before the
	 * dialog area is built or before the next << press.
	 */
	public void setScope( AcmeElement scope) {
		_scope = scope;
	}	
}
