/*
 * Adds styling state to the base builder. buildCopy calls buildShape, which reaches the subclass's
 * createShape, then copies the lock flags, auto-fit, text default, style references, fill
 * properties, style mode and theme onto the StyledShape. The connector and picture builders call
 * buildCopy from their own build methods. Values pass by reference, so shapes built from one
 * builder share the same FillProperties and references.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.model.shapes.types.AutoMode;
import com.lanrobex.office.powerpoint.properties.FillProperties;
import com.lanrobex.office.powerpoint.properties.PropertyValue;
import com.lanrobex.office.powerpoint.properties.StyleReference;
import com.lanrobex.office.powerpoint.themes.ShapeTheme;

public abstract class StyledShapeBuilder extends ShapeBuilder {

	private PropertyValue textDefault;
	private FillProperties fillProperties;
	private StyleReference fillRef;
	private StyleReference lineRef;
	private StyleReference effectRef;
	private ShapeTheme theme;

	private AutoMode styleMode;
	private boolean lockText = false, lockPosition = false, lockSize = false,
			lockRotation = false, lockAspect = false, autoFit = false;

	public StyledShapeBuilder(EntryKey shapeId, String name) {

		super(shapeId, name);
		// Every builder starts in Automatic style mode with a fresh FillProperties; the other
		// references stay null until their setters run.
		this.styleMode = AutoMode.Automatic;
		fillProperties = new FillProperties();

	}

	public final StyledShapeBuilder setTheme(ShapeTheme theme) {
		this.theme = theme;
		return this;
	}

	public final StyledShapeBuilder setStyleMode(AutoMode mode) {
		this.styleMode = mode;
		return this;
	}

	public final StyledShapeBuilder setTextDefault(PropertyValue textdef) {
		this.textDefault = textdef;
		return this;
	}

	/**
	 * Passing null replaces the default FillProperties, and the built shape then returns null from
	 * getFillProperties.
	 */
	public final StyledShapeBuilder setFillProperties(FillProperties fillProps) {
		this.fillProperties = fillProps;
		return this;
	}

	/**
	 * On the built shape, fillRef backs getFillColor and resolveText, and lineRef backs
	 * getLineColor and resolveLine.
	 */
	public final StyledShapeBuilder setFillRef(StyleReference reference) {
		this.fillRef = reference;
		return this;
	}

	public final StyledShapeBuilder setLineRef(StyleReference reference) {
		this.lineRef = reference;
		return this;
	}

	public final StyledShapeBuilder setEffectRef(StyleReference reference) {
		this.effectRef = reference;
		return this;
	}

	public StyledShape buildCopy(PresentationContext context) {
		// createShape must return a StyledShape, or this cast throws ClassCastException.
		StyledShape result = (StyledShape) super.buildShape(context);

		result.lockText = this.lockText;
		result.lockPosition = this.lockPosition;
		result.lockSize = this.lockSize;
		result.lockRotation = this.lockRotation;
		result.lockAspect = this.lockAspect;
		result.textDefault = this.textDefault;
		result.fillRef = this.fillRef;
		result.fillProperties = this.fillProperties;
		result.lineRef = this.lineRef;
		result.effectRef = this.effectRef;
		result.styleMode = this.styleMode;
		result.theme = this.theme;
		result.autoFit = this.autoFit;
		result.styleMode = this.styleMode;
		
		return result;
	}

	/**
	 * Unlike the other setters here it is not final, so subclass builders may override it.
	 */
	public StyledShapeBuilder setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
		return this;
	}

	public final StyledShapeBuilder setLockText(boolean lockText) {
		this.lockText = lockText;
		return this;
	}

	public final StyledShapeBuilder setLockPosition(boolean lockPosition) {
		this.lockPosition = lockPosition;
		return this;
	}

	public final StyledShapeBuilder setLockSize(boolean lockSize) {
		this.lockSize = lockSize;
		return this;
	}

	public final StyledShapeBuilder setLockRotation(boolean lockRotation) {
		this.lockRotation = lockRotation;
		return this;
	}

	public final StyledShapeBuilder setLockAspect(boolean lockAspect) {
		this.lockAspect = lockAspect;
		return this;

	}

}
