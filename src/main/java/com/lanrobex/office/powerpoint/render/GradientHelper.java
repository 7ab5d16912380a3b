/*
 * Turns gradient fills into Android shaders sized to a page. The static methods each build one
 * linear or radial shader. prepare fills this instance's four triangle paths and their shaders for
 * a rectangle path gradient, and the getters return them. The getters' arrays stay null until
 * prepare runs. All of them resolve colors the same way, putting the given background in place of
 * any stop that matches the background color.
 */
package com.lanrobex.office.powerpoint.render;

import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.lanrobex.office.powerpoint.model.ColorScheme;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.GradientFill;
import com.lanrobex.office.powerpoint.properties.LinearGradientFill;
import com.lanrobex.office.powerpoint.properties.PathGradientFill;

/**
 * Builds the shaders of gradient fills over a page of the given size. A rectangle path gradient
 * is drawn as four triangles, from each edge to the center, each with its own shader.
 */
public final class GradientHelper {
	private Path[] paths;
	private Shader[] shaders;

	private static int[] colors(GradientFill fill, ColorScheme scheme, ColorValue background) {
		ColorValue[] values = fill.getColors();
		int[] colors = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			// A background stop takes the caller's background only when one is given; otherwise it
			// is resolved as it stands.
			ColorValue value = values[i].matches(ColorValue.BACKGROUND) && background != null ? background : values[i];
			colors[i] = value.resolve(scheme);
		}
		return colors;
	}

	public static Shader createLinearShader(LinearGradientFill fill, ColorScheme scheme, float height, float width,
			ColorValue background) {
		// The axis passes through the page center, and its half-length is scaled by half the width
		// and half the height separately. At 0 degrees on a 200 by 100 page it runs from (0, 50)
		// to (200, 50); at 90 degrees it runs from (100, 0) to (100, 100).
		double angle = Math.toRadians(fill.getAngle());
		float cx = width / 2f;
		float cy = height / 2f;
		float dx = (float) Math.cos(angle) * width / 2f;
		float dy = (float) Math.sin(angle) * height / 2f;
		return new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy, colors(fill, scheme, background),
				fill.getPositions(), Shader.TileMode.CLAMP);
	}

	/**
	 * The stops run from the center (position 0) to the farthest corner.
	 */
	public static Shader createRadialShader(PathGradientFill fill, ColorScheme scheme, float height, float width,
			ColorValue background) {
		// Half the diagonal puts the last stop on the corners: 111.8 for a 200 by 100 page. The
		// floor of 1 keeps the radius positive on an empty page.
		float radius = (float) Math.max(1.0, Math.hypot(width / 2f, height / 2f));
		return new RadialGradient(width / 2f, height / 2f, radius, colors(fill, scheme, background),
				fill.getPositions(), Shader.TileMode.CLAMP);
	}

	public final void prepare(PathGradientFill fill, ColorScheme scheme, float height, float width,
			ColorValue background) {
		int[] colors = colors(fill, scheme, background);
		float[] positions = fill.getPositions();
		float cx = width / 2f;
		float cy = height / 2f;
		float[][] corners = { { 0, 0 }, { width, 0 }, { width, height }, { 0, height } };
		// Edge midpoints: top, right, bottom, left.
		float[][] edges = { { cx, 0 }, { width, cy }, { cx, height }, { 0, cy } };
		paths = new Path[4];
		shaders = new Shader[4];
		// Triangle i runs from corner i to corner i+1 to the center. So triangle 0 covers the top
		// edge, and its shader goes from the center (first stop) to the top edge's midpoint (last
		// stop).
		for (int i = 0; i < 4; i++) {
			Path path = new Path();
			path.moveTo(corners[i][0], corners[i][1]);
			path.lineTo(corners[(i + 1) % 4][0], corners[(i + 1) % 4][1]);
			path.lineTo(cx, cy);
			path.close();
			paths[i] = path;
			shaders[i] = new LinearGradient(cx, cy, edges[i][0], edges[i][1], colors, positions, Shader.TileMode.CLAMP);
		}
	}

	public final Path[] getPaths() {
		return paths;
	}

	public final Shader[] getShaders() {
		return shaders;
	}

	public final Path getPath(int index) {
		return paths[index];
	}

	public final Shader getShader(int index) {
		return shaders[index];
	}

	/**
	 * A color matrix that maps black to the dark color and white to the light one, by luminance.
	 */
	public static float[] createDuotoneMatrix(int dark, int light) {
		// Rows are red, green and blue. Each output is the pixel's luminance times (light - dark)
		// / 255, plus the dark channel. The weights sum to 1, so white gives the light color and
		// black gives the dark one.
		float[] d = { (dark >> 16) & 0xff, (dark >> 8) & 0xff, dark & 0xff };
		float[] l = { (light >> 16) & 0xff, (light >> 8) & 0xff, light & 0xff };
		float[] matrix = new float[20];
		for (int row = 0; row < 3; row++) {
			float range = (l[row] - d[row]) / 255f;
			matrix[row * 5] = 0.299f * range;
			matrix[row * 5 + 1] = 0.587f * range;
			matrix[row * 5 + 2] = 0.114f * range;
			matrix[row * 5 + 4] = d[row];
		}
		// In the 4 by 5 row-major layout of Android's ColorMatrix, index 18 is the alpha row's
		// alpha column, so alpha passes through unchanged.
		matrix[18] = 1f;
		return matrix;
	}
}
