/*
 * Tests a Traveller sketch on a temporary sketch folder by calling handleDraw() once per frame and
 * posting mouse and key events, which the next frame delivers. Before each test, three mark files
 * are written into two day folders under marks/2013, and frame 0 has already run setup(). Helpers
 * write files, advance frames, build marks from point arrays, list saved files and rebuild the
 * expected save path from the clock. The tests then check loading, saving, playback chaining and
 * folder switching through the sketch's fields.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PGraphicsJava2D;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives a real Traveller on the display (Xvfb in CI) frame by frame through PApplet's own
 * handleDraw() and event queue, with a temporary folder as its sketch folder.
 */
public class TravellerTest {
	/**
	 * Each test gets a fresh root, so marks saved in one test never show up in another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Traveller t;

	@Before
	public void start() throws Exception {
		// Point lines are "x,y" or "x,y,hold"; the loading test shows that a missing hold loads as
		// 0.
		write("marks/2013/05-14/a.txt", "0,0\n3,4,2\n-1,5");
		write("marks/2013/06-02/b.txt", "0,0\n0,-5");
		write("marks/2013/06-02/c.txt", "0,0\n7,0");
		launch(tmp.getRoot());
	}

	void launch(File sketchFolder) {
		t = new Traveller();
		t.sketchPath = sketchFolder.getPath();
		t.g = new PGraphicsJava2D();
		// as PApplet.init() would, without starting its animation thread
		t.g.setParent(t);
		// 720x480 puts the centre at (360,240), where the first mark is expected to start.
		t.g.setSize(720, 480);
		t.loop();
		t.handleDraw(); // frame 0 runs setup()
	}

	void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) t.handleDraw();
	}

	void mouse(int action, int x, int y) {
		// postEvent only queues the event; it reaches the sketch during the next handleDraw(),
		// hence the frame that follows.
		t.postEvent(new MouseEvent(null, 0, action, 0, x, y, Traveller.LEFT, 1));
		frames(1);
	}

	void key(char k) {
		t.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, 0));
		frames(1);
	}

	Traveller.mark mark(int[]... points) {
		Traveller.mark m = t.new mark();
		m.points = points;
		return m;
	}

	File[] saved() {
		// Looks only in the first day folder under the current year, and returns an empty array
		// when no year folder exists yet.
		File[] days = new File(tmp.getRoot(), "marks/" + t.year()).listFiles();
		return days == null ? new File[0] : days[0].listFiles();
	}

	String stamp() {
		// Zero-pads each field to two digits, so 9:05:03 gives 09-05-03.txt.
		return "marks/" + t.year() + "/" + t.nf(t.month(), 2) + "-" + t.nf(t.day(), 2) + "/"
				+ t.nf(t.hour(), 2) + "-" + t.nf(t.minute(), 2) + "-" + t.nf(t.second(), 2) + ".txt";
	}

	/** The marks of the folder that currentMarkFolder points at, then the four one-pixel steps. */
	void assertFolderLoaded() {
		File folder = t.filesToArrayList().get(t.currentMarkFolder);
		// One mark per .txt file plus four appended one-pixel steps, each {dx,dy,hold}: right,
		// down, left, up.
		assertEquals(folder.listFiles(t.txtFilter).length + 4, t.marks.length);
		int[][] steps = {{1, 0, 0}, {0, 1, 0}, {-1, 0, 0}, {0, -1, 0}};
		for (int i = 0; i < 4; i++)
			assertArrayEquals(steps[i], t.marks[t.marks.length - 4 + i].points[1]);
	}

	@Test
	public void startPlaysTheFirstFoldersFirstMarkFromTheCentre() {
		File first = t.filesToArrayList().get(0);
		Traveller.mark expected = t.loadMarkFromFile(t.createReader(first.listFiles(t.txtFilter)[0].getPath()), t.new mark());
		assertArrayEquals(expected.points, t.playingMark.points);
		frames(1);
		assertEquals(360, (int) t.playingMark.lastRenderedPoint.x);
		assertEquals(240, (int) t.playingMark.lastRenderedPoint.y);
	}

	@Test
	public void startsWithMarks2013MissingOrEmpty() throws Exception {
		// "empty/marks" holds an empty 2013 folder and "empty" holds nothing, yet both start with
		// only the four steps and nothing playing.
		tmp.newFolder("empty", "marks", "2013");
		for (String root : new String[] {"empty/marks", "empty"}) {
			launch(new File(tmp.getRoot(), root));
			assertNull(t.playingMark);
			assertEquals(4, t.marks.length);
			key(' ');
			assertEquals(4, t.marks.length);
		}
	}

	@Test
	public void loadsMarkFilesWithAndWithoutHolds() {
		t.marks = new Traveller.mark[0];
		assertTrue(t.loadMarksFromFolder(new File(tmp.getRoot(), "marks/2013/05-14")));
		assertArrayEquals(new int[][] {{0, 0, 0}, {3, 4, 2}, {-1, 5, 0}}, t.marks[0].points);
		// The year folder holds only day folders and no .txt files, so nothing loads.
		assertFalse(t.loadMarksFromFolder(new File(tmp.getRoot(), "marks/2013")));
	}

	@Test
	public void drawnMarkIsSavedAndPlaysButAClickIsNotKept() throws Exception {
		int count = t.marks.length;
		mouse(MouseEvent.PRESS, 100, 100);
		mouse(MouseEvent.RELEASE, 100, 100);
		assertEquals(count, t.marks.length);
		assertEquals(0, saved().length);

		String before = stamp();
		mouse(MouseEvent.PRESS, 100, 100);
		// The file stores offsets from the press point, and the two idle frames become a hold of 2
		// on the first step. A zero hold is left out, so the points read 0,0 then 3,0,2 then 3,4.
		mouse(MouseEvent.DRAG, 103, 100);
		frames(2);
		mouse(MouseEvent.DRAG, 103, 104);
		mouse(MouseEvent.RELEASE, 103, 104);
		assertEquals(count + 1, t.marks.length);
		assertSame(t.marks[count], t.playingMark);
		File[] files = saved();
		assertEquals(1, files.length);
		assertEquals("0,0\n3,0,2\n3,4", new String(Files.readAllBytes(files[0].toPath())));
		// The clock may tick between the press and the save.
		String path = files[0].getPath();
		assertTrue(path, path.endsWith(before) || path.endsWith(stamp()));
	}

	@Test
	public void playbackHoldsThenChainsToAMarkThatFits() {
		// From x=720, only back stays inside the 720-wide window (719 rather than 770), so back
		// must be the one chained.
		Traveller.mark wide = mark(new int[3], new int[] {50, 0, 0});
		Traveller.mark back = mark(new int[3], new int[] {-1, 0, 0});
		t.marks = new Traveller.mark[20];
		Arrays.fill(t.marks, wide);
		t.marks[19] = back;
		t.markEnd.set(716, 240);
		// Frame 1 renders 716 and frame 2 steps to 718, which is held for two frames. Frame 5 then
		// reaches 720, ending the mark.
		t.playingMark = mark(new int[3], new int[] {2, 0, 2}, new int[] {4, 0, 0});
		int[] xs = new int[4];
		for (int i = 0; i < 4; i++) {
			frames(1);
			xs[i] = (int) t.playingMark.lastRenderedPoint.x;
		}
		assertArrayEquals(new int[] {716, 718, 718, 718}, xs);
		frames(1);
		assertEquals(720, (int) t.markEnd.x);
		assertSame(back, t.playingMark);
	}

	@Test
	public void playbackStopsWhenAMarkEndsOutsideAndDrawingGoesOn() {
		// 715+10 lands past the right edge, and later y=0-1 lands above the top; either way
		// playback stops.
		t.markEnd.set(715, 240);
		t.playingMark = mark(new int[3], new int[] {10, 0, 0});
		frames(2);
		assertNull(t.playingMark);
		t.markEnd.set(360, 0);
		t.playingMark = mark(new int[3], new int[] {0, -1, 0});
		frames(2);
		assertNull(t.playingMark);

		mouse(MouseEvent.PRESS, 10, 10);
		mouse(MouseEvent.DRAG, 20, 10);
		mouse(MouseEvent.RELEASE, 20, 10);
		assertNotNull(t.playingMark);
		assertEquals(1, saved().length);
	}

	@Test
	public void keysAndFolderSwitch() {
		key('e');
		assertFalse(t.editor);
		key('e');
		assertTrue(t.editor);
		key('z');
		// 'z' sets the stroke to opaque black and 'x' to opaque white, as ARGB ints.
		assertEquals(0xFF000000, t.g.strokeColor);
		key('x');
		assertEquals(0xFFFFFFFF, t.g.strokeColor);

		Traveller.mark[] old = t.marks;
		key(' ');
		assertNotSame(old, t.marks);
		assertFolderLoaded();

		old = t.marks;
		// A single frame from 2998 keeps the same marks. The second frame resets timer to 0 and
		// loads the folder at currentMarkFolder.
		t.timer = 2998;
		frames(1);
		assertSame(old, t.marks);
		frames(1);
		assertEquals(0, t.timer);
		assertNotSame(old, t.marks);
		assertFolderLoaded();
	}
}
