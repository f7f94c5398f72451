/*
 * Draws an interactive grid of note circles with interval-error bars and four arrow buttons.
 * Everything is laid out in a square design space of 135.46666 units, which each drawing step
 * scales to the view's width and height. setFifths must run before the first draw: it fills the
 * fifth and major-third error maps from a temperament built on the given fifths, and drawFifths
 * reads those maps and getMaxError, which fails on empty maps. onLayout registers one touch region
 * per arrow, and onTouchEvent passes every event to each region. A press inside a region shifts
 * delta, which getNote uses to rotate which note sits in each grid cell before the redraw.
 */
package com.evvovex.pianotuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvovex.pianotuner.optimization.ErrorComputation;
import com.evvovex.pianotuner.temperaments.Note;
import com.evvovex.pianotuner.temperaments.Temperaments;
import com.evvovex.pianotuner.temperaments.comma.BuildedTemperament;
import com.evvovex.pianotuner.temperaments.comma.Fifths;
import com.evvovex.pianotuner.temperaments.comma.IntervalesKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class OptimizationView extends View {

	/**
	 * One handler per arrow, rebuilt on each layout; every handler sees every touch event and
	 * decides for itself whether the touch hit its triangle.
	 */
	private final List<Consumer<MotionEvent>> clickHolder = new ArrayList<>();
	
	private Temperaments temperament;
	/**
	 * Offset added to every cell's note index in getNote; the arrow handlers change it without
	 * bound, since getNote wraps the sum modulo 12.
	 */
	private int delta = 0;
	/**
	 * Keyed by the note each ErrorComputation reports and replaced as a whole by setFifths;
	 * drawFifths looks up one entry per drawn note.
	 */
	private EnumMap<Note, ErrorComputation> fifthsErrors = new EnumMap<>(Note.class);
	private EnumMap<Note, ErrorComputation> thirdsErrors = new EnumMap<>(Note.class);

	public OptimizationView(Context context) {
		super(context);
	}
	
	public OptimizationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public OptimizationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Copies each row so the result does not share rows with the caller. The toArray generator
	 * ignores the requested size and returns a clone of the outer array, which works because map
	 * keeps the element count, so that array already has the right length before the row copies
	 * fill it.
	 */
	private static float[][] deepCopy(float[][] array) {
		return Arrays.stream(array)
			.map(float[]::clone)
			.toArray(f -> array.clone());
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Cleared first so repeated layout passes replace the four regions instead of stacking
		// duplicates that would fire several times per touch.
		clickHolder.clear();
		Rect area = new Rect(left, top, right, bottom);
		{
			Matrix matrix = new Matrix();
			// Scale only, no translation, so the mapped points are view-local like MotionEvent
			// coordinates. These triangle coordinates must stay equal to those in drawButtons so
			// the touch regions cover the drawn arrows.
			matrix.postScale((float)(area.width() * 1d / 135.46666), (float)(area.height() * 1d / 135.46666));
			 {
				// Vertices are listed so that, with y growing downward, the edge test in
				// addClickHolder gives non-negative values inside; reversing the order would make
				// interior touches fail that test.
				float[][] tri = new float[][] {
					{5, 45}, 
					{10, 55}, 
					{0, 55}
				};
				float[][] mapped = new float[3][2];
				matrix.mapPoints(mapped[0], tri[0]);
				matrix.mapPoints(mapped[1], tri[1]);
				matrix.mapPoints(mapped[2], tri[2]);
				addClickHolder(mapped, this::up);
			}
			  {
				float[][] tri = new float[][] {
					{5, 75}, 
					{0, 65}, 
					{10, 65}
				};
				float[][] mapped = new float[3][2];
				matrix.mapPoints(mapped[0], tri[0]);
				matrix.mapPoints(mapped[1], tri[1]);
				matrix.mapPoints(mapped[2], tri[2]);
				addClickHolder(mapped, this::down);
			}
			{
				float[][] tri = new float[][] {
					{85, 20}, 
					{95, 15}, 
					{95, 25}
				};
				float[][] mapped = new float[3][2];
				matrix.mapPoints(mapped[0], tri[0]);
				matrix.mapPoints(mapped[1], tri[1]);
				matrix.mapPoints(mapped[2], tri[2]);
				addClickHolder(mapped, this::left);
			}
			{
				float[][] tri = new float[][] {
					{115, 20}, 
					{105, 25}, 
					{105, 15}
				};
				float[][] mapped = new float[3][2];
				matrix.mapPoints(mapped[0], tri[0]);
				matrix.mapPoints(mapped[1], tri[1]);
				matrix.mapPoints(mapped[2], tri[2]);
				addClickHolder(mapped, this::right);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The call order sets the layering: note circles first, then interval bars over them, then
		// the arrow buttons on top.
		super.draw(canvas);
		drawNotes(canvas);
		drawFifths(canvas);
		drawButtons(canvas);
	}

	private void drawNotes(Canvas canvas) {
		Rect area = new Rect(getLeft(), getTop(), getRight(), getBottom());
		Paint paint = new Paint();
		float[] centerPoint = new float[] {67.73333f, 67.73333f};
		float[] fifthPoint = new float[2];
		int blue = ContextCompat.getColor(getContext(), R.color.blue);
		paint.setTextAlign(Align.CENTER);
		// The text size is the pixel length of 3 design units, treated as an sp value and
		// converted to pixels through the display metrics.
		paint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, area.width()*3f/135.46666f, getResources().getDisplayMetrics()));
		FontMetrics tm = paint.getFontMetrics();
		// Full text line height; the 0.28 factor below lowers the baseline by about a quarter of
		// it so the symbol sits near the circle's center.
		int textBaseline = (int)Math.ceil(tm.descent - tm.ascent);
		// 19 cells in rows of five: colIndex steps through -3, -1, 1, 3, 5 and rowIndex through
		// -3, -1, 1, 3, so the last row holds only four circles.
		IntStream.range(0, 19).forEach(index -> {
			int colIndex = (index % 5) * 2 - 3;
			int rowIndex = (index / 5) * 2 - 3;
			Note note = getNote(index);
			{
				Matrix matrix = new Matrix();
				// Offsets the shared center point (67.73333, half the design size) for each cell,
				// and each column step also pushes the cell down by 3.6215, slanting the grid. For
				// index 7, colIndex 1 and rowIndex -1 give an offset of (6.853, -9.4158).
				matrix.setTranslate(colIndex * 13 - 6.146911144256592f, colIndex * 3.6215f + rowIndex * 13.0373f);
				matrix.postScale((float)(area.width() * 1d / 135.46666), (float)(area.height() * 1d / 135.46666));
				matrix.mapPoints(fifthPoint, centerPoint);
				float startX = fifthPoint[0], startY = fifthPoint[1];
				paint.setStyle(Style.FILL);
				paint.setColor(blue);
				// The circle radius is 6 design units.
				canvas.drawCircle(startX, startY, (float)(area.width() * 6d / 135.46666), paint);
				
				paint.setStyle(Style.FILL_AND_STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawText(note.getSymbol(), startX, startY + textBaseline * 0.28f, paint);
			}
		});
	}
	
	private void drawFifths(Canvas canvas) {
		Rect area = new Rect(getLeft(), getTop(), getRight(), getBottom());
		Paint paint = new Paint();
		paint.setStyle(Style.FILL_AND_STROKE);
		float[][] triPoint = new float[2][2];
		float[][] fifthPoint = new float[4][2];
		float[][] thirdPoint = new float[4][2];
		Matrix matrix = new Matrix();
		matrix.postScale((float)(area.width() * 1d / 135.46666), (float)(area.height() * 1d / 135.46666));
		// Used by both bar kinds; the marker at the free end of a bar that is being modified has a
		// radius of 2 design units.
		float markerRadius = (float)(area.width() * 2d / 135.46666);
		// Reference for full length of modified bars: the magnitude of the first element after
		// sorting with ErrorComputation::sort.
		double maxError = Math.abs(getMaxError().getError());
		// Bars are drawn only for columns 0-3 and rows 1-3, that is indexes 5-8, 10-13 and 15-18,
		// twelve cells; row 0 and column 4 get circles without bars.
		IntStream.range(0, 4).forEach(column -> {
			IntStream.range(1, 4).forEach(row -> {
				int index = column + 5 * row;
				Note note = getNote(index);
				int colIndex = (index % 5) * 2 - 3;
				int rowIndex = (index / 5) * 2 - 3;
				{
					ErrorComputation error = fifthsErrors.get(note);
					// Intervals being modified are drawn cyan whatever the computation's own color
					// is.
					int color = error.isToBeModified()?Color.CYAN:error.color();
					// Fill fraction for intervals being modified: 1 at zero error, 0 when the
					// error equals maxError. Other intervals always draw at full length.
					double fill = error.isToBeModified()?((maxError - Math.abs(error.getError())) / maxError):1;
					// Same cell-center formula as drawNotes, kept in design units and scaled by
					// matrix afterward.
					double startX = colIndex * 13f + 67.73333 - 6.146911144256592f;
					double startY = rowIndex * 13.0373f + 67.73333 + colIndex * 3.6215f;
					// The fifth bar runs from startY-7.2 up to startY-9-fill*10, so it is 1.8 to
					// 11.8 units long. For example, fill 0.5 puts its top at startY-14.
					float topY = (float) (startY - 9 - fill * 10);
					matrix.mapPoints(fifthPoint[0], new float[] {(float) (startX-1), topY});
					matrix.mapPoints(fifthPoint[1], new float[] {(float) (startX+1), (float) (startY-7.2)});
					paint.setColor(color);
					// Corners are truncated to whole pixels; for any fill of zero or more,
					// fifthPoint[0] is the top-left corner and fifthPoint[1] the bottom-right.
					canvas.drawRect(new Rect((int)fifthPoint[0][0], (int)fifthPoint[0][1], (int)fifthPoint[1][0], (int)fifthPoint[1][1]), paint);
					if (error.isToBeModified()) {
						matrix.mapPoints(fifthPoint[0], new float[] {(float) startX, topY});
						canvas.drawCircle(fifthPoint[0][0], (int) fifthPoint[0][1], markerRadius, paint);
					}
				}
				{
					ErrorComputation error = thirdsErrors.get(note);
					int color = error.isToBeModified()?Color.CYAN:error.color();
					double fill = error.isToBeModified()?((maxError - Math.abs(error.getError())) / maxError):1;
					double startX = colIndex * 13f + 67.73333 - 6.146911144256592f;
					double startY = rowIndex * 13.0373f + 67.73333 + colIndex * 3.6215f;
					Matrix rotaMatrix = new Matrix();
					// Stretches the bar 1.4 times along its length, then turns it 54 degrees
					// clockwise on screen so it points up and to the right, then moves it to the
					// cell center. The result is still in design units and is scaled by matrix
					// afterward.
					rotaMatrix.setScale(1f, 1.4f);
					rotaMatrix.postRotate(54);
					rotaMatrix.postTranslate((float) startX, (float) startY);
					{
						// triPoint[0] is a scratch point reused for every corner; the corners are
						// mapped in the order top-left, top-right, bottom-right, bottom-left so
						// the path outlines the quad.
						triPoint[0][0] = -1;
						// Unrotated rectangle spanning x -1 to 1 and y from -5.2 up to
						// -7.2-fill*10.85.
						triPoint[0][1] = (float) (-7.2 - (fill * 10.85));
						rotaMatrix.mapPoints(thirdPoint[0], triPoint[0]);
						triPoint[0][0] = 1;
						triPoint[0][1] = (float) (-7.2 - (fill * 10.85));
						rotaMatrix.mapPoints(thirdPoint[1], triPoint[0]);

						triPoint[0][0] = 1;
						triPoint[0][1] = -5.2f;
						rotaMatrix.mapPoints(thirdPoint[2], triPoint[0]);

						triPoint[0][0] = -1;
						triPoint[0][1] = -5.2f;
						rotaMatrix.mapPoints(thirdPoint[3], triPoint[0]);
						
						paint.setColor(color);
						Path path = new Path();
						path.setFillType(FillType.EVEN_ODD);
						// Reuses fifthPoint as scratch to hold the corners in pixels.
						matrix.mapPoints(fifthPoint[0], thirdPoint[0]);
						matrix.mapPoints(fifthPoint[1], thirdPoint[1]);
						matrix.mapPoints(fifthPoint[2], thirdPoint[2]);
						matrix.mapPoints(fifthPoint[3], thirdPoint[3]);
						path.moveTo(fifthPoint[0][0], fifthPoint[0][1]);
						path.lineTo(fifthPoint[1][0], fifthPoint[1][1]);
						path.lineTo(fifthPoint[2][0], fifthPoint[2][1]);
						path.lineTo(fifthPoint[3][0], fifthPoint[3][1]);
						path.lineTo(fifthPoint[0][0], fifthPoint[0][1]);
						path.close();

						canvas.drawPath(path, paint);
					}
					if (error.isToBeModified()) {
						// The marker sits at the middle of the bar's free end, the same edge that
						// fill moves above.
						triPoint[0][0] = 0;
						triPoint[0][1] = (float) (-7.2 - (fill * 10.85));
						rotaMatrix.mapPoints(thirdPoint[0], triPoint[0]);
						matrix.mapPoints(fifthPoint[0], thirdPoint[0]);
						canvas.drawCircle(fifthPoint[0][0], (int) fifthPoint[0][1], markerRadius, paint);
					}
				}
			});
		});
	}

	private void drawButtons(Canvas canvas) {
		Rect area = new Rect(getLeft(), getTop(), getRight(), getBottom());
		Paint paint = new Paint();
		int blue = ContextCompat.getColor(getContext(), R.color.blue);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(blue);
		Matrix matrix = new Matrix();
		// Same triangles as registered in onLayout; edit both together, or the tap regions and the
		// drawn arrows drift apart.
		matrix.postScale((float)(area.width() * 1d / 135.46666), (float)(area.height() * 1d / 135.46666));
		{
			float[][] tri = new float[][] {
				{5, 45}, 
				{10, 55}, 
				{0, 55}
			};
			float[][] mapped = new float[3][2];
			matrix.mapPoints(mapped[0], tri[0]);
			matrix.mapPoints(mapped[1], tri[1]);
			matrix.mapPoints(mapped[2], tri[2]);
			drawTriangle(mapped, canvas, paint);
		}
		{
			float[][] tri = new float[][] {
				{5, 75}, 
				{0, 65}, 
				{10, 65}
			};
			float[][] mapped = new float[3][2];
			matrix.mapPoints(mapped[0], tri[0]);
			matrix.mapPoints(mapped[1], tri[1]);
			matrix.mapPoints(mapped[2], tri[2]);
			drawTriangle(mapped, canvas, paint);
		}
		{
			float[][] tri = new float[][] {
				{85, 20}, 
				{95, 15}, 
				{95, 25}
			};
			float[][] mapped = new float[3][2];
			matrix.mapPoints(mapped[0], tri[0]);
			matrix.mapPoints(mapped[1], tri[1]);
			matrix.mapPoints(mapped[2], tri[2]);
			drawTriangle(mapped, canvas, paint);
		}
		{
			float[][] tri = new float[][] {
				{115, 20}, 
				{105, 25}, 
				{105, 15}
			};
			float[][] mapped = new float[3][2];
			matrix.mapPoints(mapped[0], tri[0]);
			matrix.mapPoints(mapped[1], tri[1]);
			matrix.mapPoints(mapped[2], tri[2]);
			drawTriangle(mapped, canvas, paint);
		}
	}

	/**
	 * Acts only on the press, not on move or release, so one tap shifts once. Lowering delta by 1
	 * gives each cell the note of the cell one row below, so the notes appear to move up.
	 */
	private void up(MotionEvent event, boolean within) {
		if (within && event.getAction() == MotionEvent.ACTION_DOWN) {
			delta --;
			invalidate();
		}
	}

	/**
	 * Raising delta by 1 gives each cell the note of the row above, so the notes move down.
	 */
	private void down(MotionEvent event, boolean within) {
		if (within && event.getAction() == MotionEvent.ACTION_DOWN) {
			delta ++;
			invalidate();
		}
	}

	/**
	 * Adding 3 matches one column step in getNote, so each cell takes its right neighbor's note
	 * and the notes move left.
	 */
	private void left(MotionEvent event, boolean within) {
		if (within && event.getAction() == MotionEvent.ACTION_DOWN) {
			delta += 3;
			invalidate();
		}
	}

	/**
	 * Subtracting 3 gives each cell its left neighbor's note, so the notes move right.
	 */
	private void right(MotionEvent event, boolean within) {
		if (within && event.getAction() == MotionEvent.ACTION_DOWN) {
			delta -= 3;
			invalidate();
		}
	}

	/**
	 * Fills the triangle given by three points that are already in pixels.
	 */
	private void drawTriangle(float[][] current, Canvas canvas, Paint paint) {
		Path path = new Path();
		path.setFillType(FillType.EVEN_ODD);
		path.moveTo(current[0][0], current[0][1]);
		path.lineTo(current[1][0], current[1][1]);
		path.lineTo(current[2][0], current[2][1]);
		path.lineTo(current[0][0], current[0][1]);
		path.close();
		canvas.drawPath(path, paint);
	}
	
	private Note getNote(int index) {
		// Each column step adds 3 and each row step subtracts 1 before delta is added, and
		// floorMod keeps the result in 0-11 even for negative sums. With delta 0, index 0 gives
		// -1, which wraps to 11, and index 6 gives -1-1+3 = 1.
		int modIndex = Math.floorMod(-1 - index / 5 + (index % 5) * 3 + delta, 12);
		return Note.values()[modIndex];
	}
	
	private void addClickHolder(float[][] pts, BiConsumer<MotionEvent, Boolean> action) {
		// The lambda keeps its own copy, so later writes to the caller's arrays cannot move the
		// region.
		float[][] fs = deepCopy(pts);
		clickHolder.add((MotionEvent event) -> {
			// inside when the touch lies on the same side of every edge of the polygon
			boolean inside = IntStream.range(0, fs.length).boxed()
					.map(index -> ((fs[(index + 1) % fs.length][0] - fs[index][0]) * (event.getY() - fs[index][1]) - (fs[(index + 1) % fs.length][1] - fs[index][1]) * (event.getX() - fs[index][0])))
					.allMatch(a -> a >= 0);
			// The action runs for every event, inside or not; each handler checks the flag and the
			// action type itself.
			action.accept(event, inside);
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clickHolder.forEach(consumer -> consumer.accept(event));
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setFifths(Fifths fifths) {
		// Builds both maps for every Note constant; toMap throws IllegalStateException if two
		// computations report the same note. The view is not invalidated here, so callers must
		// redraw it.
		temperament = new BuildedTemperament(fifths);
		fifthsErrors = new EnumMap<>(Arrays.stream(Note.values())
				.map(IntervalesKind.FIFTH::getStartingInterval)
				.map(interval -> new ErrorComputation(interval, temperament))
				.collect(Collectors.toMap(ErrorComputation::getNote, Function.identity())));
		thirdsErrors = new EnumMap<>(Arrays.stream(Note.values())
				.map(IntervalesKind.MAJ_THIRD::getStartingInterval)
				.map(interval -> new ErrorComputation(interval, temperament))
				.collect(Collectors.toMap(ErrorComputation::getNote, Function.identity())));
	}

	public ErrorComputation getMaxError() {
		// Takes the first element of both maps combined under ErrorComputation::sort; get throws
		// NoSuchElementException when both maps are empty, as before setFifths has run.
		return Stream
				.concat(fifthsErrors.values().stream(),
						thirdsErrors.values().stream())
				.sorted(ErrorComputation::sort)
				.findFirst()
				.get();
	}
}
