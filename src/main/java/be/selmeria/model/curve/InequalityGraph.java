/*
 * Renders an implicit relation in x and y, such as an inequality, onto 256-pixel tiles as an alpha
 * mask. setExpression must run first to build the evaluator and record the relational operator;
 * drawBlock then samples the expression for each tile. drawBlock works in three passes: a coarse
 * grid every 4 pixels that classifies cells as wholly inside, wholly outside or needing detail; a
 * per-pixel evaluation around the detailed cells; and a per-pixel fill and boundary pass. All
 * passes share the reusable sample and alpha arrays, so one instance must not draw two blocks at
 * once, and drawBlock gives up between passes if the plot has gone stale.
 */
package be.selmeria.model.curve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import be.selmeria.calc.error.ExpressionException;
import be.selmeria.calc.error.ParseException;
import be.selmeria.calc.error.UnknownFunctionException;
import be.selmeria.expression.ExpressionEvaluator;
import be.selmeria.model.FunctionKinds;
import be.selmeria.model.FunctionKinds.Operator;
import be.selmeria.tiles.TileBlock;

import java.util.Set;

import static be.selmeria.model.FunctionKinds.OperatorType.EQUAL;
import static be.selmeria.model.FunctionKinds.OperatorType.GREATER;
import static be.selmeria.model.FunctionKinds.OperatorType.GREATER_OR_EQ;
import static be.selmeria.model.FunctionKinds.OperatorType.LESS;
import static be.selmeria.model.FunctionKinds.OperatorType.LESS_OR_EQ;
import static be.selmeria.model.FunctionKinds.OperatorType.NONE;

class InequalityGraph extends TileRenderer {
	protected ExpressionEvaluator evaluator;
	private final ImplicitPlot graph;
	// Samples every 4 pixels of a 256 pixel tile, with one sample of margin on each side
	private final float[][] magnitudes = new float[66][66];
	/**
	 * Sign of each coarse sample, -1, 0 or 1; magnitudes holds the absolute value, so sign times
	 * magnitude restores the sample.
	 */
	private final byte[][] signs = new byte[66][66];
	// Samples every pixel of the tile, with one pixel of margin on each side
	private final byte[][] pixelSigns = new byte[258][258];
	/**
	 * Written only for pixels around cells that pass 1 marks for smoothing.
	 */
	private final float[][] pixelMagnitudes = new float[258][258];
	/**
	 * Indexed [column][row]; shorts let overlapping contributions exceed 255, e.g. 128 + 232 + 4 ×
	 * 56 = 584, before drawAlphas clamps them.
	 */
	private final short[][] alphas = new short[256][256];
	private FunctionKinds.OperatorType operator;

	InequalityGraph(ImplicitPlot graph) {
		super(graph);
		this.graph = graph;
	}

	@Override
	protected Set<Character> getCharacters() {
		return evaluator != null ? evaluator.getVariables() : null;
	}

	/**
	 * Accepts exactly one relational operator: the text before and after the found operator is
	 * searched again and a second operator is rejected. The relation is then rewritten into one
	 * expression in the plot's x and y variables.
	 */
	@Override
	protected void setExpression(String expression) throws Exception {
		FunctionKinds.Operator op = FunctionKinds.operatorOf(expression);
		if (op == null || op.type == FunctionKinds.OperatorType.NONE) {
			throw new ParseException("No relational operator found");
		}
		Operator anotherOp = FunctionKinds.operatorOf(expression.substring(op.end));
		if (anotherOp != null && anotherOp.type != NONE) {
			throw new UnknownFunctionException("Only one relational operator is allowed");
		}
		anotherOp = FunctionKinds.operatorOf(expression.substring(0, op.start));
		if (anotherOp != null && anotherOp.type != NONE) {
			throw new UnknownFunctionException("Only one relational operator is allowed");
		}
		expression = FunctionKinds.rewriteRelation(expression, op);
		evaluator = new ExpressionEvaluator(expression, graph.xVariable, graph.yVariable);
		operator = op.type;
	}

	/**
	 * Variables are accepted here and functions dropped in dropChar, both as the evaluator reports
	 * them; before setExpression both return false.
	 */
	@Override
	protected boolean acceptsChar(char chr) {
		return evaluator != null && evaluator.isVariable(chr, true);
	}

	@Override
	protected Set<Character> getActiveCharacters() {
		return evaluator != null ? evaluator.getFunctions() : null;
	}

	@Override
	protected boolean isCharSupported(char chr) {
		return false;
	}

	/**
	 * Returns false and leaves the block state untouched when the plot turns stale between passes;
	 * otherwise sets CALCULATED with a bitmap cropped to the drawn area, or NO_CONTENT when
	 * nothing was drawn.
	 */
	@Override
	protected boolean drawBlock(TileBlock block, float pixelsPerX, float pixelsPerY) throws ExpressionException {
		// Tile origin in global pixels; the bounds start inverted so the first drawn cell or pixel
		// sets the bounding box.
		int X = block.column * 256;
		int Y = block.row * 256;
		int left = 256;
		int right = 0;
		int bottom = 256;
		int top = 0;
		// Strict < and > draw no boundary line; EQUAL, <= and >= do.
		boolean drawBoundary = operator != FunctionKinds.OperatorType.LESS && operator != FunctionKinds.OperatorType.GREATER;
		// Sign a sample needs to satisfy the relation: -1 for < and <=, 1 for > and >=, 0
		// otherwise, so for EQUAL only exact zeros fill.
		byte gsign = (byte) (operator == LESS || operator == LESS_OR_EQ ? -1 :
				operator == GREATER || operator == GREATER_OR_EQ ? 1 : 0);
		boolean empty = true;
		for (int c = 0; c < 66; c++) {
			for (int r = 0; r < 66; r++) {
				// Cell c covers tile pixels (c-1)*4 to c*4-1 and is sampled near its centre, e.g.
				// c = 1 at tile pixel 1.5; cells 0 and 65 lie outside the tile. Screen rows grow
				// downward, hence the negated y.
				evaluator.firstDimension = ((X + (c - 1) * 4 + 2) - 0.5d) / pixelsPerX;
				evaluator.secondDimension = -((Y + (r - 1) * 4 + 2) - 0.5d) / pixelsPerY;
				float magn = (float) evaluator.evaluate();
				signs[c][r] = (byte) (magn > 0 ? 1 : magn < 0 ? -1 : 0);
				magnitudes[c][r] = magn * signs[c][r];
			}
		}
		if (graph.isStale()) {
			return false;
		}
		boolean toSmooth[][] = new boolean[66][66];
		// Step 1: Gradient
		for (int c = 1; c < 65; c++) {
			for (int r = 1; r < 65; r++) {
				boolean inside = false;
				// Magnitudes of 1e9 or more, and NaN, fail this test, so such cells are neither
				// filled nor refined.
				if (magnitudes[c][r] < 1e+9) {
					if (magnitudes[c][r] != 0
							&& (signs[c][r] == signs[c - 1][r])
							&& (signs[c][r] == signs[c + 1][r])
							&& (signs[c][r] == signs[c][r - 1])
							&& (signs[c][r] == signs[c][r + 1])
							) {
						// A dip: 6 times the centre below the neighbours' sum, e.g. 1 against 2,
						// 2, 2, 2 gives 6 < 8. The curve may touch zero between samples, so the
						// cell is refined even without a sign change.
						if (magnitudes[c][r] * 6 < magnitudes[c - 1][r] + magnitudes[c + 1][r] + magnitudes[c][r - 1] + magnitudes[c][r + 1]) {
							toSmooth[c][r] = true;
						} else if (magnitudes[c][r] * 6 < magnitudes[c - 1][r - 1] + magnitudes[c - 1][r + 1] + magnitudes[c + 1][r - 1] + magnitudes[c + 1][r + 1]) {
							toSmooth[c][r] = true;
						} else if (signs[c][r] == gsign) {
							// Only cells that pass both dip tests and have the wanted sign are
							// filled whole at this resolution.
							left = Math.min((c - 1) * 4, left);
							right = Math.max(c * 4, right);
							bottom = Math.min((r - 1) * 4, bottom);
							top = Math.max(r * 4, top);
							inside = true;
							empty = false;
						}
					} else {
						// The boundary passes through this cell
						toSmooth[c][r] = true;
					}
				}
				// Every inner cell rewrites its 4×4 block, so all 256×256 alphas are reset for
				// each block before pass 3 adds to them.
				for (int y = (c - 1) * 4; y < c * 4; y++) {
					for (int x = (r - 1) * 4; x < r * 4; x++) {
						alphas[y][x] = (short) (inside ? 128 : 0);
					}
				}
			}
		}

		if (graph.isStale()) {
			return false;
		}

		// Step 2: Evaluate at pixel resolution around the cells to smooth
		for (int c = 0; c < 258; c++) {
			// Pixel index c is tile pixel c-1, in cell gcmid = (c+3)/4; gcleft and gcright are the
			// cells of the pixels either side, and the +4 keeps numerators non-negative. E.g. c =
			// 5 gives cells 1, 2, 2.
			int gcleft = ((c - 2 + 4) / 4);
			int gcmid = ((c - 1 + 4) / 4);
			int gcright = ((c + 4) / 4);
			// Pixel samples use the pixel's own coordinate, without pass 1's half-pixel shift.
			evaluator.firstDimension = (X + (c - 1)) / pixelsPerX;
			for (int r = 0; r < 258; r++) {
				int grleft = ((r - 2 + 4) / 4);
				int grmid = ((r - 1 + 4) / 4);
				int grright = ((r + 4) / 4);
				// A pixel is sampled when its own cell or the cell of a diagonally adjacent pixel
				// is marked, so pixels bordering a marked cell get values too.
				if (toSmooth[gcmid][grmid]
						|| toSmooth[gcleft][grleft]
						|| toSmooth[gcleft][grright]
						|| toSmooth[gcright][grleft]
						|| toSmooth[gcright][grright]) {
					evaluator.secondDimension = -(Y + (r - 1)) / pixelsPerY;
					float magn = (float) evaluator.evaluate();
					pixelSigns[c][r] = (byte) (magn > 0 ? 1 : magn < 0 ? -1 : 0);
					pixelMagnitudes[c][r] = magn * pixelSigns[c][r];
				}
			}
		}
		if (graph.isStale()) {
			return false;
		}

		// Step 3: Smooth drawing
		for (int c = 1; c < 257; c++) {
			for (int r = 1; r < 257; r++) {
				// Only pixels in refined cells change here; the others keep the 128 or 0 from pass
				// 1.
				if (toSmooth[(c - 1 + 4) / 4][(r - 1 + 4) / 4]) {
					// NaN samples never fill.
					if (pixelSigns[c][r] == gsign && !Float.isNaN(pixelMagnitudes[c][r])) {
						alphas[c - 1][r - 1] = 128;
						left = Math.min(c - 1, left);
						right = Math.max(c, right);
						bottom = Math.min(r - 1, bottom);
						top = Math.max(r, top);
						empty = false;
					}
					if (drawBoundary) {
						// A non-zero pixel joins the boundary only if it is a local minimum across
						// x or across y and also passes a dip test like pass 1's; exact zeros
						// always join. NaN fails every comparison and is skipped.
						if (pixelMagnitudes[c][r] != 0) {
							if (!((pixelMagnitudes[c][r] < pixelMagnitudes[c - 1][r]) && (pixelMagnitudes[c][r] < pixelMagnitudes[c + 1][r])) &&
									!((pixelMagnitudes[c][r] < pixelMagnitudes[c][r - 1]) && (pixelMagnitudes[c][r] < pixelMagnitudes[c][r + 1]))) {
								continue;
							}
							// The empty branches let passing either dip test fall through to
							// drawing.
							if (pixelMagnitudes[c][r] * 6 < pixelMagnitudes[c - 1][r] + pixelMagnitudes[c + 1][r] + pixelMagnitudes[c][r - 1] + pixelMagnitudes[c][r + 1]) {
							} else if (pixelMagnitudes[c][r] * 6 < pixelMagnitudes[c - 1][r - 1] + pixelMagnitudes[c + 1][r - 1] + pixelMagnitudes[c - 1][r + 1] + pixelMagnitudes[c + 1][r + 1]) {
							} else {
								continue;
							}
						}
						// The boundary pixel gains 232 and each in-tile orthogonal neighbour 56,
						// widening the box by one pixel; clamping happens in drawAlphas.
						alphas[c - 1][r - 1] += 232;
						left = Math.min(c - 2, left);
						right = Math.max(c + 1, right);
						bottom = Math.min(r - 2, bottom);
						top = Math.max(r + 1, top);
						empty = false;
						if (c > 1) {
							alphas[c - 2][r - 1] += 56;
						}
						if (c < 256) {
							alphas[c][r - 1] += 56;
						}
						if (r > 1) {
							alphas[c - 1][r - 2] += 56;
						}
						if (r < 256) {
							alphas[c - 1][r] += 56;
						}
					}
				}
			}
		}

		if (graph.isStale()) {
			return false;
		}

		if (!empty) {
			// Boundary spread can push the box one pixel past the tile, so it is clamped to
			// 0..256.
			left = Math.max(0, left);
			bottom = Math.max(0, bottom);
			right = Math.min(right, 256);
			top = Math.min(top, 256);
			int width = right - left,
					height = top - bottom;
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setAntiAlias(false);
			// ALPHA_8 keeps only the alpha, so the white paint colour matters only through its
			// alpha.
			block.allocate(left, bottom, width, height, Bitmap.Config.ALPHA_8);
			drawAlphas(alphas, left, bottom, width, height, block.createCanvas(), paint);
			block.setState(TileBlock.State.CALCULATED);
		} else {
			block.setState(TileBlock.State.NO_CONTENT);
		}
		return true;
	}

	/**
	 * Copies the box of alphas to a canvas whose origin is the box corner, one 1×1 rectangle per
	 * pixel with values above 255 clamped, and leaves the paint at full alpha.
	 */
	protected static void drawAlphas(final short[][] alphas, int left, int bottom, int width, int height, Canvas cnvs, Paint paint) {
		for (int c = 0; c < width; c++) {
			for (int r = 0; r < height; r++) {
				short alpha = alphas[c + left][r + bottom];
				alpha = (short) Math.min(alpha, 255);
				paint.setAlpha(alpha);
				cnvs.drawRect(c, r, c + 1, r + 1, paint);
			}
		}
		paint.setAlpha(255);
	}

	/**
	 * True for every operator except EQUAL, including before setExpression, when operator is null.
	 */
	boolean hasInequality() {
		return operator != EQUAL;
	}

	@Override
	protected boolean dropChar(char chr) {
		return evaluator != null && evaluator.isFunction(chr, true);
	}
}
