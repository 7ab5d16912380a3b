/*
 * Builds a PageContent for one slide from its master, its layout and the slide itself, each of
 * which becomes a layer of shape renderers. Placeholders on the master and the layout are indexed
 * by numeric id and by a type_id text key, and a later placeholder takes the matching earlier one
 * as its renderer parent. Master and layout placeholders are only indexed, not added to their
 * layers, while their other shapes are added only when the slide's show-master-shapes settings
 * allow it. The background comes from the slide, else the layout, else the master.
 */
package com.lanrobex.office.powerpoint.render;

import android.util.Log;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.Shape;
import com.lanrobex.office.powerpoint.shapes.ShapeFillRef;
import com.lanrobex.office.powerpoint.styles.Slide;
import com.lanrobex.office.powerpoint.styles.SlideMaster;
import com.lanrobex.office.powerpoint.properties.DefaultStyles;
import com.lanrobex.office.powerpoint.properties.records.PlaceholderWrapper;
import com.lanrobex.office.powerpoint.records.reader.RecordReader;
import com.lanrobex.office.powerpoint.properties.records.StyleDefaults;
import com.lanrobex.office.powerpoint.properties.values.ElementKey;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PageContentBuilder {
	private PresentationContext document;

	private RecordReader pageList;

	public PageContentBuilder(PresentationContext document) {
		this.document = document;
		this.pageList = this.document.getRecordReader();
	}

	/**
	 * Joins both parts with an underscore, and a null part becomes the text null, so id 5 with no
	 * type gives null_5; only the case where both parts are null is rejected.
	 */
	private static String pageKey(ElementKey placeholderType, Integer placeholderId) {
		if (placeholderType == null && placeholderId == null) {
			throw new IllegalArgumentException();
		}
		return placeholderType + "_" + placeholderId;
	}

	public int getPageCount() {
		return document.getSlideCount();
	}

	/**
	 * Returns the height in record reader units, not the pixels that PageContent uses.
	 */
	public int getPageHeight() {
		return pageList.getSlideHeight();
	}

	/**
	 * Returns null when no slide exists for the number; a slide without a layout, or a layout
	 * without a master, makes checkNotNull throw a NullPointerException.
	 */
	public PageContent createPage(GraphicsContext graphicsContext, int pageNumber) {
		Slide slide = document.getSlide(pageNumber);
		if (slide == null) {
			return null;
		}
		Slide slideLayout = slide.getLayout();
		Preconditions.checkNotNull(slideLayout);
		SlideMaster master = slideLayout.getMaster();
		Preconditions.checkNotNull(master);
		StyleDefaults defaultStyles = DefaultStyles.STANDARD;
		StyleDefaults styleDefaults = new StyleDefaults(document.getRecordReader().getStyleData());
		styleDefaults.apply(defaultStyles);
		Map<String, ShapeRenderer> masterPlaceholderShapeMap = new HashMap<String, ShapeRenderer>();
		Map<Integer, ShapeRenderer> masterPlaceholderIdShapeMap = new HashMap<Integer, ShapeRenderer>();
		GroupShapeBase masterCollection = master.getShapeTree();
		// Each renderer gets its layer as parent but enters the layer only through add, so a shape
		// can act as an inheritance source without being drawn.
		Layer masterLayer = new Layer(graphicsContext, master, masterCollection);
		Iterator<Shape> it = masterCollection.childIterator();
		while (it.hasNext()) {
			Shape shape = it.next();
			ShapeRenderer shapeRenderer = ShapeRendererFactory.create(graphicsContext, master, shape, masterLayer);
			// Each master placeholder goes into the key map, and also into the id map when it has
			// an id; a duplicate key or id replaces the earlier entry.
			if (shape.isPlaceholder()) {
				PlaceholderWrapper placeholderRef = shape.getPlaceholderRef();
				masterPlaceholderShapeMap.put(pageKey(placeholderRef.getType(), placeholderRef.getId()), shapeRenderer);
				if (placeholderRef.getId() != null) {
					masterPlaceholderIdShapeMap.put(placeholderRef.getId(), shapeRenderer);
				}

			} else {
				// Master shapes that are not placeholders appear only when both the slide and the
				// layout allow master shapes.
				boolean showMasterSp = slide.isShowMasterShapes() && slideLayout.isShowMasterShapes();
				if (showMasterSp) {
					masterLayer.add(shapeRenderer);
				}
			}
		}
		Map<String, ShapeRenderer> layoutPlaceholderShapeMap = new HashMap<String, ShapeRenderer>();
		Map<Integer, ShapeRenderer> layoutPlaceholderIdShapeMap = new HashMap<Integer, ShapeRenderer>();
		GroupShapeBase layoutCollection = slideLayout.getShapeTree();
		Layer layoutLayer = new Layer(graphicsContext, slideLayout, layoutCollection);
		it = layoutCollection.childIterator();
		while (it.hasNext()) {
			Shape shape = it.next();
			ShapeRenderer shapeRenderer = ShapeRendererFactory.create(graphicsContext, slideLayout, shape, layoutLayer);
			if (shape.isPlaceholder()) {
				PlaceholderWrapper placeholderRef = shape.getPlaceholderRef();
				Integer layoutPlaceholderId = placeholderRef.getId();
				String key = pageKey(placeholderRef.getType(), layoutPlaceholderId);
				ShapeRenderer masterShapeRenderer = null;
				// A master match by id is tried first, then by type_id key; with no match, the
				// layout placeholder keeps its layer as parent.
				if (layoutPlaceholderId != null) {
					masterShapeRenderer = masterPlaceholderIdShapeMap.get(layoutPlaceholderId);
				}
				if (masterShapeRenderer == null) {
					masterShapeRenderer = masterPlaceholderShapeMap.get(key);
				}
				if (masterShapeRenderer != null) {
					shapeRenderer.setParent(masterShapeRenderer);
				}
				layoutPlaceholderShapeMap.put(key, shapeRenderer);
				if (layoutPlaceholderId != null) {
					layoutPlaceholderIdShapeMap.put(layoutPlaceholderId, shapeRenderer);
				}
			} else {
				// For layout shapes that are not placeholders, only the slide's setting counts.
				boolean showMasterSp = slide.isShowMasterShapes();
				if (showMasterSp) {
					layoutLayer.add(shapeRenderer);
				}
			}
		}
		GroupShapeBase pageCollection = slide.getShapeTree();
		Layer pageLayer = new Layer(graphicsContext, slide, pageCollection);
		it = pageCollection.childIterator();
		while (it.hasNext()) {
			Shape shape = it.next();
			ShapeRenderer shapeRenderer = ShapeRendererFactory.create(graphicsContext, slide, shape, pageLayer);
			if (shape.isPlaceholder()) {
				PlaceholderWrapper placeholderRef = shape.getPlaceholderRef();
				Integer placeholderId = placeholderRef.getId();
				String key = pageKey(placeholderRef.getType(), placeholderId);
				// Look up the placeholder by id first, then by key; layout before master
				ShapeRenderer parentShapeRenderer = null;
				if (placeholderId != null) {
					parentShapeRenderer = layoutPlaceholderIdShapeMap.get(placeholderId);
					if (parentShapeRenderer == null) {
						parentShapeRenderer = masterPlaceholderIdShapeMap.get(placeholderId);
					}
				}
				if (parentShapeRenderer == null) {
					parentShapeRenderer = layoutPlaceholderShapeMap.get(key);
					if (parentShapeRenderer == null) {
						parentShapeRenderer = masterPlaceholderShapeMap.get(key);
					}
				}
				// A slide placeholder with no inheritance source is still drawn, and its key is
				// logged as a warning.
				if (parentShapeRenderer != null) {
					shapeRenderer.setParent(parentShapeRenderer);
				} else {
					Log.w("DocViewer", key);
				}
			}
			// Every slide shape, placeholder or not, is added to the slide layer.
			pageLayer.add(shapeRenderer);
		}
		PageContent page = new PageContent(document, masterLayer, layoutLayer, pageLayer);
		ShapeFillRef background = master.getBackground();
		if (slideLayout.getBackground() != null) {
			background = slideLayout.getBackground();
		}
		if (slide.getBackground() != null) {
			background = slide.getBackground();
		}
		if (background != null) {
			// The fill is resolved against the master's theme even when the slide or the layout
			// supplies the background.
			page.setBackground(background.resolveFill(master.getTheme()), background.getColor());
		}
		return page;
	}

}
