/*
 * Menu-side services of the game canvas, reached through GameCanvas.navigator. init fills the
 * sine and cosine tables, activate loads the game's art from /gfx when the title is left, load and
 * restore read the saved tables and career from a RecordStore and save writes them back, and
 * drawText writes a word on a track-side panel. The class holds no state of its own: everything is
 * read from and written to the canvas passed in.
 *
 * RecordStore "racer", written with DataOutputStream. Record 1, the tables: int n (72), then n
 * times (int score, UTF name, int time, UTF time name) from AngleTable. Record 2, the career and
 * the settings: UTF nameBuffer, UTF teamBuffer, then 26 ints: carChoice, countryIndex,
 * roundCount, currentLevel, upgradePoints, earnedPoints, championshipPoints[0..7], (stepFlags[i],
 * upgradeLevels[i]) for i = 0..3, slot, standingsPlace, lapCount, soundOn. A missing store or
 * record leaves the canvas defaults, and nothing here throws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuController {
	/**
	 * 256 times the sine and cosine of every whole degree, rounded to the nearest integer (CLDC
	 * has no Math.round, so floor(x + 0.5)).
	 */
	void init(GameCanvas canvas) {
		for (int i = 0; i < 360; i++) {
			double a = Math.toRadians(i);
			canvas.sinTable[i] = (short) Math.floor(256.0 * Math.sin(a) + 0.5);
			canvas.cosTable[i] = (short) Math.floor(256.0 * Math.cos(a) + 0.5);
		}
	}

	/**
	 * Loads every image the menus and the race draw. Slots that show the same picture share one
	 * Image object. Arrays are refilled in place; tiltImages is reallocated after releaseImages
	 * dropped it. A file that fails to load leaves its slots null. The mode is not used.
	 */
	void activate(GameCanvas canvas, int mode) {
		canvas.backgroundImage = image("bg");
		canvas.footerImage = image("footer");
		canvas.bubbleImage = image("bubble");
		canvas.flagImage = image("flags");
		canvas.dialImage = image("dial");
		if (canvas.tiltImages == null) {
			canvas.tiltImages = new Image[9];
		}
		canvas.tiltImages[0] = image("tilt");
		canvas.signImage = image("sign");
		canvas.barImages[0] = canvas.barImages[1] = image("bar");
		for (int i = 0; i < canvas.stageImages.length; i++) {
			canvas.stageImages[i] = image("stage" + i);
		}
		// Verges: 0/1 right and 2/3 left share the main pair, 4/5 are the alternate right pair.
		Image[] verges = {image("verge0"), image("verge1"), image("verge2"), image("verge3")};
		for (int i = 0; i < canvas.vergeImages.length; i++) {
			canvas.vergeImages[i] = verges[i < 4 ? i & 1 : 2 + (i & 1)];
		}
		Image[] bands = {image("band0"), image("band1")};
		Image tunnel = image("tunnel");
		for (int i = 0; i < canvas.carSprites.length; i++) {
			canvas.carSprites[i] = bands[i & 1];
			canvas.tunnelSprites[i] = tunnel;
		}
		Image car = image("car");
		for (int i = 0; i < canvas.sprites.length; i++) {
			canvas.sprites[i] = car;
		}
		// Rival cars: 0-3 straight (40x34), 4-11 turning (59x34), colour by slot & 3.
		Image[] rivals = new Image[8];
		for (int i = 0; i < 4; i++) {
			rivals[i] = image("rival" + i);
			rivals[4 + i] = image("rivalw" + i);
		}
		for (int i = 0; i < canvas.roadSprites.length; i++) {
			canvas.roadSprites[i] = rivals[i < 4 ? i : 4 + (i & 3)];
		}
	}

	/**
	 * Reads record 1 into the score and time tables; no store or no record leaves them as they are.
	 */
	void load(GameCanvas canvas, int slot) {
		try {
			DataInputStream in = read(1);
			if (in != null) {
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					int score = in.readInt();
					String name = in.readUTF();
					int time = in.readInt();
					String timeName = in.readUTF();
					if (i < AngleTable.scores.length) {
						AngleTable.scores[i] = score;
						AngleTable.scoreNames[i] = name;
						AngleTable.times[i] = time;
						AngleTable.timeNames[i] = timeName;
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Reads record 2 into the driver profile, the career and the settings; no store, no record or
	 * a record of another length (26 ints after the two names) leaves the canvas values as they are.
	 */
	void restore(GameCanvas canvas, int slot) {
		try {
			DataInputStream in = read(2);
			if (in == null) {
				return;
			}
			String name = in.readUTF();
			String team = in.readUTF();
			if (in.available() != 26 * 4) {
				return;
			}
			for (int i = 0; i < canvas.nameBuffer.length; i++) {
				canvas.nameBuffer[i] = i < name.length() ? name.charAt(i) : ' ';
				canvas.teamBuffer[i] = i < team.length() ? team.charAt(i) : ' ';
			}
			canvas.carChoice = in.readInt();
			canvas.countryIndex = in.readInt();
			canvas.roundCount = in.readInt();
			canvas.currentLevel = in.readInt();
			canvas.upgradePoints = in.readInt();
			canvas.earnedPoints = in.readInt();
			for (int i = 0; i < 8; i++) {
				canvas.championshipPoints[i] = in.readInt();
			}
			for (int i = 0; i < 4; i++) {
				canvas.stepFlags[i] = in.readInt();
				canvas.upgradeLevels[i] = in.readInt();
			}
			canvas.slot = in.readInt();
			canvas.standingsPlace = in.readInt();
			canvas.lapCount = in.readInt();
			canvas.soundOn = in.readInt();
		} catch (Exception e) {}
	}

	/**
	 * Writes both records, creating the store when it is missing. Record ids follow the order of
	 * addRecord in a new store, so the tables are always added first.
	 */
	void save(GameCanvas canvas) {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream tables = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(tables);
			out.writeInt(AngleTable.scores.length);
			for (int i = 0; i < AngleTable.scores.length; i++) {
				out.writeInt(AngleTable.scores[i]);
				out.writeUTF(AngleTable.scoreNames[i] == null ? "" : AngleTable.scoreNames[i]);
				out.writeInt(AngleTable.times[i]);
				out.writeUTF(AngleTable.timeNames[i] == null ? "" : AngleTable.timeNames[i]);
			}
			ByteArrayOutputStream career = new ByteArrayOutputStream();
			out = new DataOutputStream(career);
			out.writeUTF(new String(canvas.nameBuffer));
			out.writeUTF(new String(canvas.teamBuffer));
			out.writeInt(canvas.carChoice);
			out.writeInt(canvas.countryIndex);
			out.writeInt(canvas.roundCount);
			out.writeInt(canvas.currentLevel);
			out.writeInt(canvas.upgradePoints);
			out.writeInt(canvas.earnedPoints);
			for (int i = 0; i < 8; i++) {
				out.writeInt(canvas.championshipPoints[i]);
			}
			for (int i = 0; i < 4; i++) {
				out.writeInt(canvas.stepFlags[i]);
				out.writeInt(canvas.upgradeLevels[i]);
			}
			out.writeInt(canvas.slot);
			out.writeInt(canvas.standingsPlace);
			out.writeInt(canvas.lapCount);
			out.writeInt(canvas.soundOn);
			byte[][] records = {tables.toByteArray(), career.toByteArray()};
			rs = RecordStore.openRecordStore("racer", true);
			for (int id = 1; id <= 2; id++) {
				byte[] data = records[id - 1];
				if (id < rs.getNextRecordID()) {
					rs.setRecord(id, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Draws text centred on a panel whose top-left is (x, y) and width 2 * halfWidth, in a font
	 * that grows with the row (nearer rows are larger), clipped to the panel; the clip is then set
	 * back to the full canvas.
	 */
	void drawText(GameCanvas canvas, Graphics g, String text, int row, int halfWidth, int x, int y, int rgb) {
		if (text != null && text.length() > 0 && halfWidth > 0) {
			int size = row > 70 ? Font.SIZE_LARGE : row > 35 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
			g.setFont(font);
			g.setColor(rgb);
			g.setClip(x, y, halfWidth << 1, font.getHeight());
			g.drawString(text, x + halfWidth, y, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
	}

	/**
	 * Loads /gfx/<name>.png, or returns null when it cannot be read.
	 */
	private Image image(String name) {
		try {
			return Image.createImage("/gfx/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a stream over record id of the store, or null when the store or the record is
	 * missing. The store is closed before returning.
	 */
	private DataInputStream read(int id) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("racer", false);
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {}
		}
	}
}
