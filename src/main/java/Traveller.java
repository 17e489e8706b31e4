/*
 * A Processing sketch that records mouse strokes as lists of offsets, saves each to a text file
 * and replays them one after another as a single wandering dot. The mark pool comes from the .txt
 * files of one subfolder of marks/2013, plus four one-step marks added by addBasicMarks. Every
 * 3000 frames, or when space is pressed, switchMarkFolder reloads the pool from a randomly chosen
 * subfolder. While the mouse is held, draw calls record on the new mark each frame; release saves
 * it and starts its playback if nothing is playing. Playback moves the shared origin markEnd to
 * the end of each finished mark and then picks another mark that fits on the canvas.
 */
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PVector;

public class Traveller extends PApplet {

	//movement
	mark currentMark, playingMark;
	/**
	 * Pool that render draws its next mark from; folder loading replaces it and each saved stroke
	 * is appended to it.
	 */
	mark marks[];
	int currentMarkIndex = 0;
	int timer = 0;
	/**
	 * lastMouse is the press position that recorded offsets are measured from; markEnd is the
	 * screen origin that playback offsets are added to.
	 */
	PVector lastMouse, markEnd;
	int currentMarkFolder;
	
	boolean editor = true;
	
	public void setup(){
		size(720, 480, JAVA2D);
		rectMode(CENTER);
		frameRate(60);
		noCursor();
		fill(255); stroke(255); strokeWeight(1); noFill(); noSmooth();
		marks = new mark[0];
		// Playback starts from the centre of the canvas.
		markEnd = new PVector(width/2, height/2);
		background(0);
		getMarkFolders();
		switchMarkFolder();
	}
	
	/**
	 * Each basic mark holds the origin and one step in one direction, each with a hold of 0, so it
	 * moves the dot one pixel; the random pick still has small steps even when a folder has no
	 * files.
	 */
	public void addBasicMarks(){
		//generate marks
		mark right = new mark();
		right.points = (int[][]) append(right.points, new int[3]);
		right.points = (int[][]) append(right.points, new int[] {1,0,0});
		right.createPolygon();
		marks = (mark[]) append(marks, right);
		mark down = new mark();
		down.points = (int[][]) append(down.points, new int[3]);
		down.points = (int[][]) append(down.points, new int[] {0,1,0});
		down.createPolygon();
		marks = (mark[]) append(marks, down);
		mark left = new mark();
		left.points = (int[][]) append(left.points, new int[3]);
		left.points = (int[][]) append(left.points, new int[] {-1,0,0});
		left.createPolygon();
		marks = (mark[]) append(marks, left);
		mark up = new mark();
		up.points = (int[][]) append(up.points, new int[3]);
		up.points = (int[][]) append(up.points, new int[] {0,-1,0});
		up.createPolygon();
		marks = (mark[]) append(marks, up);
	}
	
	public void draw(){
		background(0);
		if(editor) point(mouseX, mouseY);
		if(playingMark != null) playingMark.render();
		// Recording runs only between press and release, because mouseReleased clears the flag.
		if(currentMark != null) if(currentMark.record) currentMark.record();
		timer++;
		// At 60 frames per second this reloads the pool about every 50 seconds.
		if (timer == 3000) {
			switchMarkFolder();
			timer = 0;
		}
	}
	
	public void keyPressed(){
		switch(key){
			case 'q': noCursor(); break;
			case 'z': stroke(0); break;
			case 'x': stroke(255); break;
			case 'e': editor = !editor; break;
			case ' ': switchMarkFolder(); background(0); break;
		}
	}
	
	public void mousePressed(){
		// Clearing playingMark stops the replay dot while a new stroke is drawn.
		lastMouse = new PVector(mouseX,mouseY);
		playingMark = null;
		currentMark = new mark();
		currentMark.record = true;
	}
	
	public void mouseDragged(){
		line(pmouseX, pmouseY, mouseX, mouseY);
	}
	
	public void mouseReleased(){
		currentMark.record = false;
		// A press with no movement records a single point, so it is neither kept nor saved.
		if(currentMark.points.length <= 1) return;
		//add to mark array
		marks = (mark[]) append(marks, currentMark);
		// Files land in a year folder and then a month-day folder, while filesToArrayList reads
		// only the subfolders of marks/2013.
		String date = year()+"/"+nf(month(), 2)+"-"+nf(day(), 2);
		String timestamp = nf(hour(), 2)+"-"+nf(minute(), 2)+"-"+nf(second(), 2);
		currentMark.saveMark("marks/" + date +"/"+timestamp);
		if(playingMark == null) playingMark = currentMark;
	}
	
	public void switchMarkFolder(){
		ArrayList<File> list = filesToArrayList();
		//pick a folder
		currentMarkFolder = (int) random(list.size());
		if(currentMarkFolder == list.size()) currentMarkFolder = 0;
		//load marks from the folder
		marks = new mark[0];
		if(list.size() > 0) loadMarksFromFolder(list.get(currentMarkFolder));
		addBasicMarks();
	}
	
	public void getMarkFolders(){
		ArrayList<File> list = filesToArrayList();
		currentMarkFolder = 0;
		marks = new mark[0];
		// Only startup sets playingMark from the loaded folder; later folder switches leave the
		// current playback running.
		if(list.size() > 0 && loadMarksFromFolder(list.get(currentMarkFolder))) playingMark = marks[0];
		addBasicMarks();
	}
	
	public boolean loadMarksFromFolder(File folder){
		//are there any mark files?
		File[] files = folder.listFiles(txtFilter);
		if (files.length > 0) {
			//iterate through text files
			for(File i:files){
				//load text file as a mark
				marks = (mark[]) append(marks, loadMarkFromFile(createReader(i.getPath()), new mark()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads one line per call and recurses until end of file, so the recursion depth equals the
	 * number of lines. Each line is x,y or x,y,hold, and a missing hold becomes 0, so "3,-2" gives
	 * {3,-2,0}. At end of file it closes the reader and builds the polygon.
	 */
	public mark loadMarkFromFile(BufferedReader reader, mark m){
		String line = null;
		int[] pointArray;
		try {
			line = reader.readLine();
		}catch (IOException e) {
			e.printStackTrace();
			line = null;
		}
		if (line == null) {
			try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
			m.createPolygon();
			return m;
		}else{
			String[] pieces = split(line, ",");
			//insert int point
			pointArray = append(new int[0], parseInt(pieces[0]));
			pointArray = append(pointArray, parseInt(pieces[1]));
			if(pieces.length == 3) pointArray = append(pointArray, parseInt(pieces[2]));
			else pointArray = append(pointArray, 0);
			m.points = (int[][]) append(m.points, pointArray);
			//recurse for next set
			return loadMarkFromFile(reader, m);
		}
	}
	
	public ArrayList<File> filesToArrayList(){
		ArrayList<File> list = new ArrayList<File>();
		//load the subdirectories of marks/2013
		String path = sketchPath("marks/" + "2013/");
		if (path == null) return list;
		File[] rootDirs = new File(path).listFiles(directoryFilter);
		if (rootDirs == null) return list;
		for(int i = 0; i < rootDirs.length; i++){
			list.add(rootDirs[i]);
		}
		return list;
	}
	
	FileFilter directoryFilter = new FileFilter(){
		public boolean accept(File pathname){
			return pathname.isDirectory();
		}
    };
    FilenameFilter txtFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
		    return name.endsWith(".txt");
		}
    };
	
	class mark{
		int[][] points;
		int pointIndex = 0;
		boolean record = false;
		int countedFrames = 0;
		int skippedFrames = 0;
		Polygon poly;
		PVector lastRenderedPoint;

		mark(){
			points = new int[0][0];
		}
		public void record(){
			// The third field is the hold count, which is filled in once the mouse moves to a
			// different offset.
			int[] pointCopy = new int[]{mouseX-parseInt(lastMouse.x),mouseY-parseInt(lastMouse.y), 0};
			if (points.length > 0) {
				// If the mouse rests on a point for 4 frames before moving, that point gets a hold
				// of 4 and skippedFrames restarts from 0.
				if (!comparePointArrays(points[points.length-1], pointCopy)) {
					points[points.length-1][2] = skippedFrames;
					points = (int[][]) append(points, pointCopy);
					skippedFrames = 0;
				}else{
					skippedFrames++;
				}
			}else{
				points = (int[][]) append(points, pointCopy);
			}
		}
		public boolean comparePointArrays(int[] oldArray, int[] newArray){
			if (oldArray[0] == newArray[0]) {
				if (oldArray[1] == newArray[1]) {
					if (oldArray[2] == newArray[2]) {
						return true;
					}
				}
			}
			return false;
		}
		public void createPolygon(){
			poly = new Polygon();
			for(int[] i:points){
				poly.addPoint(i[0], i[1]);
			}
		}
		public void render(){
			int maxPoints = points.length;
			if(maxPoints > 0){
				// The screen position is markEnd plus the stored offset.
				int x = parseInt(markEnd.x)+points[pointIndex][0];
				int y = parseInt(markEnd.y)+points[pointIndex][1];
				point(x, y);
				lastRenderedPoint = new PVector(x, y);
				// A point stays for hold+1 frames: with a hold of 2, countedFrames runs 0, 1, 2
				// and the index advances on the third frame.
				if(points[pointIndex][2] == countedFrames){
					countedFrames = 0;
					pointIndex++;
				}else{
					countedFrames++;
				}
				// After the last point the end position becomes the new origin; playback stops if
				// that end lies off the canvas, otherwise a random mark that fits is chosen.
				if(pointIndex >= maxPoints) {
					pointIndex = 0;
					markEnd = new PVector(x, y);
					lastRenderedPoint = null;
					if(x > width || x < 0) playingMark = null;
					if(y > height || y < 0) playingMark = null;
					if(playingMark != null) playingMark = getNextMarkRandom();
				}
			}
		}
		public mark getNextMarkRandom(){
			// Keeps drawing random marks, recursing, until one has every point inside the canvas
			// from the current origin.
			mark temp = marks[(int) random(marks.length)];
			if(checkMarkBounds(temp)){
				return temp;
			}else{
				return getNextMarkRandom();
			}
		}
		/**
		 * Steps through the pool in order, wrapping at the end and skipping the playing mark when
		 * there is another one; returns null if the chosen mark does not fit.
		 */
		public mark getNextMark(){
			currentMarkIndex++;
			if(currentMarkIndex == marks.length) currentMarkIndex = 0;
			mark temp =  marks[currentMarkIndex];
			if(temp == playingMark && marks.length > 1) return getNextMark();
			if(checkMarkBounds(temp)){
				return temp;
			}else{
				return null;
			}
		}
		/**
		 * Bounds are inclusive: a point is accepted from 0 up to and including width and height.
		 */
		public boolean checkMarkBounds(mark testMark){
			for(int[] i:testMark.points){
				int x = parseInt(markEnd.x)+i[0];
				int y = parseInt(markEnd.y)+i[1];
				if(x > width || x < 0) return false;
				if(y > height || y < 0) return false;
			}
			return true;
		}
		/**
		 * Writes one line per point. A run of identical consecutive points is written once, and
		 * its count is appended to that line when the next different point arrives.
		 */
		public void saveMark(String filePath){
			PrintWriter output = createWriter(filePath+".txt"); // Create a new file in the sketch directory
			int[] lastPoint = new int[0]; int lastPointRepetition = 0; String prefix = "";
			for(int[] i:points){
				if(Arrays.equals(lastPoint, i)){
					//repetition detected
					lastPointRepetition++;
				}else{
					//unique point, save
					//if repetitions saved, save them too
					if(lastPointRepetition > 0){
						//prepend last point repetition to current point
						output.print(","+(lastPointRepetition+1)+"\n");
					}else{
						//save initial record prefix
						if(i != points[0]) prefix = "\n";
					}
					// A zero hold is left out, and the loader reads the missing field back as 0.
					if(i[2] == 0){
						output.print(prefix + (i[0]+","+i[1]));
					}else{
						output.print(prefix + (i[0]+","+i[1]+","+i[2]));
					}
					// The prefix is cleared because a repetition count already ends its line with
					// a newline.
					lastPoint = i; lastPointRepetition = 0; prefix = "";
				}
			}
			output.flush(); // Writes the remaining data to the file
			output.close(); // Finishes the file
		}
	}
	
	/**
	 * Starts the sketch by class name and passes any command-line arguments after it.
	 */
	public static void main(final String[] pArgs) {
		String[] appletArgs = {"Traveller"};
		if (pArgs != null) {
			PApplet.main(concat(appletArgs, pArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
