/*
 * Drives the whole game from one full-screen canvas: a loop that reschedules itself on the display
 * thread repaints about every 100 ms, and each paint runs one step of a screen state machine kept
 * in the static screen field. Loading a race is spread over many paints through the static stage
 * counter, so a progress bar can be drawn between steps. The race screen then ticks KartTable
 * twice per frame and renders the floor through FloorRenderer. It projects actors and racers into
 * a shared slot list that is sorted by row and drawn back to front. Key events set and clear bits
 * in the static input mask, which the frame loop hands to the race ticks. Angles use a 512-step
 * circle and a quarter-wave table scaled to 1024.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
	Popeye midlet;
	/**
	 * Game objects are static and are built afresh on screen 0; every later screen assumes they
	 * exist.
	 */
	static PopeyeGame gameState;
	static KartTable kartTable;
	static FloorRenderer renderState;
	
	private DirectGraphics directGraphics = null;
	private int pixelFormat;
	private long splashStart = 0;
	private long aboutStart = 0;
	
	int scrollX = 0; 
	int scrollY = 0;
	
	// countdown frame counter, also passed to drawLoading
	int frame = 0;
	
	// shared shadow sprite drawn under racers
	PerspectiveSprite shadowSprite = null;
	
	int timer = 0;
	
	PerspectiveSprite[] sprites = new PerspectiveSprite[1];
	
	/**
	 * Shared state of the linear congruential generator in randomInRange.
	 */
	static int seed;
	static TrackLoader track;
	int stageNumber;
	int trackNumber;
	/**
	 * Holds one pixel of the sky colour, read back in the device's native format at loading stage
	 * 4 and used to clear the floor buffer.
	 */
	short[] pixels = new short[1];

	//scale table for perspective projection, indexed by line
	short[] slopeTable = new short[85];
	// index into kartTable.racers of the kart the camera follows
	private int kartIndex = 0;
	int dirty = 0;
		
	// lookup table used by sin() and cos()
	private static final char[] trig = {
		0, 13, 25, 38, 50, 63, 75, 88, 100, 113, 125, 138, 150, 163, 175, 187,
		200, 212, 224, 237, 249, 261, 273, 285, 297, 309, 321, 333, 345, 357, 369, 380,
		392, 403, 415, 426, 438, 449, 460, 472, 483, 494, 505, 516, 526, 537, 548, 558,
		569, 579, 590, 600, 610, 620, 630, 640, 650, 659, 669, 678, 688, 697, 706, 715,
		724, 733, 742, 750, 759, 767, 775, 784, 792, 799, 807, 815, 822, 830, 837, 844,
		851, 858, 865, 872, 878, 885, 891, 897, 903, 909, 915, 920, 926, 931, 936, 941,
		946, 951, 955, 960, 964, 968, 972, 976, 980, 983, 987, 990, 993, 996, 999, 1002,
		1004, 1007, 1009, 1011, 1013, 1015, 1016, 1018, 1019, 1020, 1021, 1022, 1023, 1023, 1024, 1024,
		1024
	};

	int scroll2 = 0;
	int unusedY = 0;
	int visibleCount;
	/**
	 * Parallel per-frame slot arrays of 19 entries (sprite, screen x, row, lift, scale), filled by
	 * addSprite and put in draw order through slotOrder.
	 */
	PerspectiveSprite[] slotSprites;
	int[] slotX;
	int[] slotY;
	int[] slotW;
	int[] slotH;
	char[] slotOrder;
	
	GameCanvas(Popeye midlet) {
		this.midlet = midlet;
		// Screen 0 makes the first paint build the game objects.
		screen = 0;
	}

	synchronized void stop() {
		// run checks this after each frame and stops queuing the next one.
		running = false;
	}
	
	/**
	 * Screen codes handled in drawFrame: 0 build objects, 1 intro banner, 2 splash, 4 release
	 * memory, 5 score reset, 6 staged loading, 7 race, 8 scoreboard, 10 pause menu, 11 unlock
	 * check, 12 closing banner then quit.
	 */
	public static int screen = 0;
	public static int lastScreen = 0;
	/**
	 * Bitmask of held controls: 1 left, 2 right, 4 up, 8 down, 16 fire, 0x80 pause.
	 */
	public static int input = 0;
	int gameAction = 0;
	int turn = 0;
	static int lastKey = 0;
	
	int pos = 0;
	int pos2 = 0;
	int pos3 = 0;
	int pos4 = 0;
	static int spinMeter = 0;
	int[] speedTable = {417272, 417272, 417272, 834052, 834052, 834052, 834052, 834052, 834052, 834052};

	boolean running;

	public void run() {
		long frameStart = System.currentTimeMillis();
		// run is called on the display's event thread, where serviceRepaints paints the frame at
		// once; a repaint request beside it would be painted a second time after run returns
		serviceRepaints();
		// hold the loop to a phone's pace of about ten frames a second
		try { Thread.sleep(Math.max(0, 100 - (System.currentTimeMillis() - frameStart))); } catch(InterruptedException e) {}
		// Queuing the next frame with callSerially, rather than looping, lets key events be
		// handled between frames.
		if(running) Display.getDisplay(midlet).callSerially(this);
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
		// Hiding the canvas during a race sends it to the pause menu.
		if(screen == 7) screen = 10;
	}

	public void paint(Graphics graphics) {
		drawFrame(graphics);
	}
	

	private void drawFrame(Graphics graphics) {
		int i;
		System.gc();
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		pixelFormat = directGraphics.getNativePixelFormat();
		
		switch(screen) {
			case 0: 
				kartTable = new KartTable();
				gameState = new PopeyeGame();
				renderState = new FloorRenderer();
				gameState.bannerX = 128;
				screen++;
				timer = 0;
				break;
			case 2: 
				gameState.drawSplash(graphics);
				break;
			case 5:
				System.gc();
				gameState.clearScores();
				kartTable.resetMeter(graphics);
				stage = 0;
				gameState.render(graphics);
				break;
			case 1:
				// splashStart is never cleared, so this three-second timer runs only once.
				if(splashStart == 0)
					splashStart = System.currentTimeMillis();
				gameState.drawBanner(graphics, true);
				if(System.currentTimeMillis()-splashStart > 3000)
					screen = 4;
				break;
			case 12:
				if(aboutStart == 0)
					aboutStart = System.currentTimeMillis();
				gameState.drawBanner(graphics, false);
				if(System.currentTimeMillis()-aboutStart > 3000)
					midlet.quit();
				break;
			case 4:
				// Frees floor textures and the slot arrays before the splash; stage 9 of the next
				// load rebuilds the arrays because slotOrder is then null.
				renderState.textures = null;
				slotOrder = null;
				slotSprites = null;
				slotX = null;
				slotY = null;
				slotW = null;
				slotH = null;
				System.gc();
				screen = 2;
				break;
			case 6:
				System.gc();
				// Each paint runs at most one loading step, then draws the bar against 19 steps
				// and advances stage; stages with no branch here (1, 6, 15, 16, 18) only move the
				// bar.
				if(stage == 0)
				{
					for(i = 0; i < 4; i++)
						slotOffsets[i] = 48;
					trackNumber = gameState.getProgress();
					stageNumber = gameState.getLevel();
					kartIndex = PopeyeGame.selectedSlot;
					renderState.viewScale = 2928640;
					setScale(2928640);
					initSlopeTable();
				} 
				else if (stage == 2)
				{
					if(shadowSprite == null)
					{
						shadowSprite = new PerspectiveSprite();
						shadowSprite.loadSprite(graphics,"shadow.spr", 0,0,24,6, 0,0);
						shadowSprite.setClip(0,0,128,46);
					}
				}
				else if (stage == 3)
				{
					if(sprites[0] == null)
					{
						sprites[0] = new PerspectiveSprite();
						sprites[0].loadSprite(graphics,"", 0,0,26,26, 0,0);
						sprites[0].setClip(0,0,128,46);
					}
				}
				else if (stage == 4)
				{
					// Paints the sky colour and reads one pixel back, so pixels[0] holds it in the
					// device's native format.
					graphics.setColor(0,168,255);
					graphics.fillRect(0,0,10,10);
					directGraphics.getPixels(pixels,0,1,0,0,1,1,pixelFormat);
				}					
			    else if (stage == 5)
				{
					// Loads one of ten kart frames per paint: the decrement plus the increment
					// below keep stage at 5 until frame reaches 10. frame is 0 here on every load,
					// because it starts at 0 and stage 7 resets it.
					kartTable.loadSprites(graphics,frame);
					frame += 1;
					if(frame != 10) stage -= 1;
				}
				else if (stage == 7)
				{
					// Racers must be set up and started here, because stage 8 reads their track
					// index.
					kartTable.setup(kartIndex,trackNumber,stageNumber);
					kartTable.reset();
					kartTable.start();
					frame = 0;
				}
				else if (stage == 8)
				{
					renderState.initTextures();
					renderState.viewAngle = KartTable.headings[KartTable.racers[kartIndex].trackIndex];
				}
				else if (stage == 9)
				{
					setScale(renderState.viewScale);
					initSlopeTable();
					if(slotOrder == null)
					{
						// 19 slots cover the 14 sprites drawScene queues per frame (10 actors, 4
						// racers).
						slotOrder = new char[19];
						slotSprites = new PerspectiveSprite[19];
						slotX = new int[19];
						slotY = new int[19];
						slotW = new int[19];
						slotH = new int[19];
					}
				}
				else if (stage == 10)
				{
					// The camera starts at the player's kart, with the heading scaled down by 1024
					// into the 512-step angle range.
					renderState.cameraDistance = 57344;
					renderState.viewAngle = kartTable.racers[kartIndex].heading / 1024;
					renderState.viewX = kartTable.racers[kartIndex].posX;
					renderState.viewZ = kartTable.racers[kartIndex].posZ;
				}
				else if (stage == 17)
				{
					renderState.loadTextures(graphics,trackNumber);
				}
				else if (stage == 11)
				{
					ImageBank.load(3);
				}
				else if (stage == 12)
				{
					ImageBank.load(1);
				}
				else if (stage == 13)
				{
					ImageBank.load(2);
				}
				else if (stage == 14)
				{
					ImageBank.load(0);
				}
			    else if (stage == 19)
				{
					// Clears the floor buffer to the sky colour and marks no rows drawn before the
					// race screen takes over.
					renderState.clearBuffer(pixels[0]);
					renderState.drawnRows = 0;
					screen = 7;
					PopeyeGame.playSound(1,1);
				}

				gameState.drawLoading(graphics,stage, 19,frame);
				stage++;
				break;
			case 7:
				// unload does nothing once the title image is gone, so repeating it every frame
				// costs little.
				ImageBank.unload(6);
				
				// The pause bit (key -7) opens the pause menu with its cursor on the first item.
				if((input&0x80) == 128)
				{
					input = 0;
					PopeyeGame.cursor = 0;
					screen = 10;
					break;
				}
				
				renderState.drawPendingRows(graphics);
				int inp = input;
				kartTable.update();
				// both ticks see the keys, and what the first tick consumed stays consumed
				int left = input;
				input = inp;
				kartTable.update();
				input &= left;
				// In phase 1 the camera follows the player's kart by facing rather than heading;
				// in other phases the view values are left as they are.
				if(kartTable.phase == 1)
				{
					renderState.viewAngle = kartTable.racers[kartIndex].facing / 1024;
					renderState.viewX = kartTable.racers[kartIndex].posX;
					renderState.viewZ = kartTable.racers[kartIndex].posZ;
				}
				renderState.renderFloor(graphics, renderState.viewX,renderState.viewZ, renderState.viewAngle);
				
				
				kartTable.draw();
				drawScene(graphics,trackNumber);
				drawSlots(graphics);

				// At the default view scale, a 24×15 window at 56,35 shows one 24-px cell of the
				// countdown strip.
				if(renderState.viewScale == 2928640l)
				{
					setClipRect(graphics, 56,35, 24,15);
					int temp;
					if(kartTable.countdown != 0)
					{
						kartTable.countdown--;
						// The countdown is decremented first: 17 gives temp 0 and x 56 (first
						// cell), 11 gives temp 1 and x 32, and 5 gives temp 2 and x 8.
						temp = 2-kartTable.countdown/6;
						graphics.drawImage(ImageBank.images[3], 56-temp*24, 35, 0);
						kartTable.slideX = 24;
					}
					else
					{
						if(kartTable.slideX != 0)
						{
							// For 24 frames after the countdown, drawing at -16 shows the cell at
							// column 72, the fourth one.
							graphics.drawImage(ImageBank.images[3], -16, 35, 0);
							kartTable.slideX -= 1;
						}
					}
					// A nonzero pauseTimer drops by one per frame; when it reaches zero, the game
					// state is reset and the scoreboard follows.
					if(kartTable.pauseTimer != 0)
					{
						kartTable.pauseTimer -= 1;
						if(kartTable.pauseTimer == 0)
						{
							gameState.resetState();
							screen = 8;
						}
					}
				}
				break;
			case 8:
				freeResources();
				stage = 0;
				gameState.drawScoreboard(graphics);
				break;
			case 10:
				// Only the first pause frame unloads images: freeResources then nulls frameBuffer,
				// so later frames skip this.
				if(renderState.frameBuffer != null)
					ImageBank.unloadAll();
				freeResources();
				// drawPauseMenu may change screen; the checks below act on that choice in the same
				// paint.
				gameState.drawPauseMenu(graphics);
				if(screen == 4)
				{
					for(i = 0; i < 10; i++)
						kartTable.actorSprites[i] = null;
					kartTable.actorSprites = null;
					stage = 0;
					input = 0;
					screen = 4;
					break;
				}
				if(screen == 7)
				{
					// Resuming restores what the first pause frame freed: the HUD and countdown
					// images, the textures and a sky-cleared buffer.
					renderState.drawnRows = 0;
					ImageBank.load(3);
					ImageBank.load(1);
					ImageBank.load(2);
					ImageBank.load(0);
						
					renderState.clearBuffer(pixels[0]);
					renderState.initTextures();
					renderState.loadTextures(graphics,trackNumber);

					// Shifting every slot by 4 makes drawSlots see a mismatch, so it repaints the
					// standings panel and slides the slots back in one frame.
					for(i = 0; i < 4; i++)
						slotOffsets[i] += 4;
				}
				break;
			case 11:
				trackNumber = gameState.getProgress();
				// Tracks 3, 6 and 9 unlock an entry when the player's kart ranks first; track 6,
				// for example, sets unlocked[2].
				if((trackNumber == 3 || trackNumber == 6 || trackNumber == 9) && gameState.rankOrder[0] == kartIndex)
				{
					PopeyeGame.unlocked[trackNumber/3] = 1;
					if(PopeyeGame.cheatEnabled != 1) PopeyeGame.saveProgress();
				}
				screen = 2;
				break;
		}
	}
	static int stage;
	/**
	 * Drops the frame buffer and textures once; later calls do nothing because frameBuffer is
	 * already null.
	 */
	void freeResources()
	{
		if(renderState.frameBuffer != null)
		{
			renderState.frameBuffer = null;
			renderState.textures = null;
			System.gc();
		}
	}

	public void keyPressed(int key) {
		lastKey = key;

		// Key -6 sets fire and -7 sets pause; both return before the keypad and game-action
		// mapping.
		if(lastKey == -6) {
			input |= 0x10;
			return;
		}
		if(lastKey == -7) {
			input |= 0x80;
			return;
		}
		// Keypad: '5' fire, '2' up, '8' down, '4' left, '6' right, and the diagonals '1' = up|left
		// (5) and '3' = up|right (6). Game actions below may set the same bits again.
		if(lastKey == '5') {
			input |= 16;
		}
		if(lastKey == '1') {
			input |= 5;
		}
		else if(lastKey == '2') {
			input |= 4;
		}
		else if(lastKey == '3') {
			input |= 6;
		}
		else if(lastKey == '8') {
			input |= 8;
		}
		else if(lastKey == '4') {
			input |= 1;
		}
		else if(lastKey == '6') {
			input |= 2;
		}

		gameAction = getGameAction(key);
		switch(gameAction) {
			case Canvas.UP:
				input |= 4;
				break;
			case Canvas.LEFT:
				input |= 1;
				break;
			case Canvas.RIGHT:
				input |= 2;
				break;
			case Canvas.DOWN:
				input |= 8;
				break;
			case Canvas.FIRE:
				input |= 16;
				break;
		}
	}

	public void keyReleased(int key) {
		int i = getGameAction(key);

		// Each release clears the bits its press set, so '1' clears up and left (0xFA) and '3'
		// clears up and right (0xF9).
		if(key == '2') {
			input &= 0xFB;
		}
		else if(key == '8') {
			input &= 0xF7;
		}
		else if(key == '4') {
			input &= 0xFE;
		}
		else if(key == '6') {
			input &= 0xFD;
		}
		else if(key == '1') {
			input &= 0xFA;
		}
		else if(key == '3') {
			input &= 0xF9;
		}
		else if(key == '5') {
			input &= 0xEF;
		}

		if(key == -6) input &= 0xEF;
		// The pause bit is cleared only when the last pressed key was -7, so this test must come
		// before lastKey is zeroed.
		if(lastKey == -7) input &= 0x7F;

		lastKey = 0;
		switch(i) {
			case Canvas.UP:
				input &= 0xFB;
				turn = 0;
				break;
			case Canvas.LEFT:
				input &= 0xFE;
				break;
			case Canvas.RIGHT:
				input &= 0xFD;
				break;
			case Canvas.DOWN:
				input &= 0xF7;
				break;
			case Canvas.FIRE:
				input &= 0xEF;
				break;
		}
	}

	/**
	 * Draws a black copy one pixel left and down, then the coloured text over it.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int color) {
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y + 1, 0);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}
	
	/**
	 * Fills rows 1 to 84 with (scale*sin(64)/1024/i - scale*sin(448)/1024/i)/128; index 0 stays 0.
	 * At scale 2928640 the base is 2070640, giving -32353 for row 1 and -385 for row 84.
	 */
	public void initSlopeTable() {
		int divisor = 128;
		for(int i = 1; i < 85; i++) {
			int nearValue = (int)(renderState.scale * sin(448) / 1024L) / i;
			int slope = ((int)(renderState.scale * sin(64) / 1024L) / i - nearValue) / divisor;
			slopeTable[i] = (short)slope;
		}

	}

	/**
	 * Turns the racer's precomputed depth into a screen row. It scales the side offset, height and
	 * base height by that row's slope, picks one of three sprites from the viewing angle and
	 * queues it for sorting.
	 */
	public void drawRacer(Graphics graphics, Racer racer) {
		int screenX = 0;

		long distance = racer.depth;
		if(distance > 0L) {
			// At scale 2928640, row = 2070640 / depth, so depth 41413 gives row 50; rows below
			// horizonRows or from 84 on are skipped.
			int row = (int)((int)(renderState.scale * cos(448) / 1024L) / distance);
			if(row >= 84 || row < renderState.horizonRows)
				return;
			screenX = racer.sideOffset / slopeTable[row];
			
			int depth = racer.height / slopeTable[row];
			int scale = slopeTable[row];
			int height = racer.baseHeight / slopeTable[row];
			
		
			int facing;
			if(racer.spinState != 4) {
				// Adding 32 centres each 64-unit octant: a relative angle of 100 becomes 132,
				// which >> 6 turns into octant 2.
				facing = 32+renderState.viewAngle - racer.heading / 1024 - racer.driftOffset * 4 & 0x1FF;
			}
			else {
				facing = racer.spinAngle;
			}
			facing >>= 6;
			// Shadow
			if(depth <= 0)
			{
				// The shadow is drawn at once rather than queued, two rows below the sprite, and
				// only when the computed lift is zero or less.
				shadowSprite.drawColumns(screenX+64, row+6+2, height, scale);
			}


			if(racer.boostTicks != 0) {
				// While boosting, the shared sprites[0] is attached as an overlay at offset 0,0;
				// otherwise the overlay is removed.
				racer.sprites[spriteForFacing[facing]].target = sprites[0];
				racer.sprites[spriteForFacing[facing]].x = 0;
				racer.sprites[spriteForFacing[facing]].y = 0;
			}
			else {
				racer.sprites[spriteForFacing[facing]].target = null;
			}
			addSprite(racer.sprites[spriteForFacing[facing]], screenX+64, row+6, depth, scale);
		}
	}
	/**
	 * Maps octants 0 to 7 onto three sprite indices: 0, then 1 for octants 1–4, then 2 for octants
	 * 5–7.
	 */
	byte[] spriteForFacing = {0,1,1,1,1,2,2,2};
	
	public void setScale(long scale) {
		renderState.scale = scale;
	}

	/**
	 * Valid for 0 to 511: quadrants 0 and 1 return negative table values and quadrants 2 and 3
	 * positive ones; anything else returns -1. For example, sin(448) is trig[64] = 724 and sin(64)
	 * is -724.
	 */
	public static int sin(int x) {
		int quad = x/128;
		int rem = x&127;
		switch(quad) {
			case 0: return -trig[rem];
			
			case 1: return -trig[128-rem];
			
			case 2: return trig[rem];
			
			case 3: return trig[128-rem];
			
			default: return -1;

		}
	}
	
	/**
	 * cos(0) is trig[128] = 1024 and cos(448) is trig[64] = 724; input outside 0 to 511 returns
	 * -1.
	 */
	public static int cos(int x) {
		int quad = x/128;
		int rem = x&127;
		switch(quad) {
			case 0: return trig[128-rem];

			case 1: return -trig[rem];

			case 2: return -trig[128-rem];

			case 3: return trig[rem];

			default: return -1;

		}
	}

	/**
	 * Clears the top 50 rows to the sky colour and draws HUD parts by clipping windows onto image
	 * strips.
	 */
	public void drawHud(Graphics graphics) {
		resetClip(graphics);
		graphics.setColor(0,168,255);
		graphics.fillRect(0,0,128,50);
		graphics.drawImage(ImageBank.images[1],3,3,0);
		// The spin meter shows spinMeter+8 px of its bar image, so 0 still shows 8 px.
		setClipRect(graphics,10,5, spinMeter+8,16);
		graphics.drawImage(ImageBank.images[2],10,5,0);
		if(kartTable.racers[kartIndex].powerUpType != 0) {
			setClipRect(graphics,8,20,16,16);
			int index = kartTable.racers[kartIndex].powerUpType - 1;
			// powerUpType 2 draws the strip at -72, showing its columns 80–95 in the 16-px window
			// at x 8.
			graphics.drawImage(ImageBank.images[0],8-(64+powerUpIconX[index]),20,0);
		}

		int lap = kartTable.racers[kartIndex].laps;
		// When laps has reached lapCount, the last lap digit is shown; lap 1 shows strip columns
		// 16–29 at x 24.
		if(lap == kartTable.lapCount) lap = kartTable.lapCount - 1;

		setClipRect(graphics,24,20,14,12);
		graphics.drawImage(ImageBank.images[0],24-lap*16,20,0);

		setClipRect(graphics,40,20,14,12);
		graphics.drawImage(ImageBank.images[0],40-(kartTable.racers[kartIndex].place*16),20,0);
	}


	int[] powerUpIconX = {0, 16, 32, 48};

	int[] slotOffsets = {-1,-1,-1,-1};
	/**
	 * Draws the HUD, then queues visible actors and racers. It orders the queue by row and draws
	 * it back to front, since a smaller row means a farther sprite. Finally it flushes the frame.
	 */
	void drawScene(Graphics graphics, int slot)
	{

		drawHud(graphics);
		
		this.visibleCount = 0;
		for(int i = 0; i < 10; i++)
		{
			drawActor(graphics, kartTable.actors[i]);
		}
		for(int i = 0; i < 4; i++)
		{
			drawRacer(graphics, kartTable.racers[i]);
		}
		
		for(int n = 0; n < this.visibleCount; n++)
		{
			this.slotOrder[n] = (char)n;
		}
		boolean flag = false;
		int pass = 0;
		long dCount;
		// Bubble sort on slotOrder by slotY; each pass shortens the scan by one and the loop ends
		// after a pass without swaps.
		do
		{
			flag = false;
			dCount = this.visibleCount - pass - 1;
			for(int k = 0; k < dCount; k++)
			{
				if(this.slotY[this.slotOrder[k]] > this.slotY[this.slotOrder[k + 1]])
				{
					char slotsSlot = this.slotOrder[k];
					this.slotOrder[k] = this.slotOrder[k + 1];
					this.slotOrder[k + 1] = slotsSlot;
					flag = true;

				}
			}
			pass++;
		}
		while(flag);
		for(int n = 0; n < this.visibleCount; n++)
		{
			this.slotSprites[this.slotOrder[n]].drawColumns(this.slotX[this.slotOrder[n]], this.slotY[this.slotOrder[n]], this.slotW[this.slotOrder[n]], this.slotH[this.slotOrder[n]]);
		}
		resetClip(graphics);
		renderState.flushFrame(graphics);
	}

	public void drawActor(Graphics graphics, ChaseAi actor)
	{
		if(actor.state == 0 || actor.animFrame == -1)
		{
			return;
		}
		int x = actor.targetX - renderState.camX;
		int y = actor.targetY - renderState.camY;
		// Rotates the camera-relative offset by viewAngle; >> 10 removes the 1024 scale of the
		// trig values.
		long depth = (long) (x * sin(renderState.viewAngle) + y * cos(renderState.viewAngle)) >> 10;
		if(depth > 0L)
		{
			int row = (int)((int)(renderState.scale * cos(448) / 1024L) / depth);
			if(row >= 84 || row < renderState.horizonRows)
				return;
			// The side offset is rotated the same way and then divided by the row's slope, which
			// is negative.
			int screenX = (int)((x*cos(renderState.viewAngle) - y*sin(renderState.viewAngle)) >> 10) / this.slopeTable[row];
			int heightY = actor.height / this.slopeTable[row];
			this.addSprite(kartTable.actorSprites[actor.animFrame], screenX+64, row+6, heightY, this.slopeTable[row]);
		}
	}

	/**
	 * Appends to the next free slot; the arrays hold 19 entries, and drawScene queues at most 14.
	 */
	void addSprite(PerspectiveSprite sprite, int x, int y, int w, int h)
	{
		this.slotSprites[this.visibleCount] = sprite;
		this.slotX[this.visibleCount] = x;
		this.slotY[this.visibleCount] = y;
		this.slotW[this.visibleCount] = w;
		this.slotH[this.visibleCount] = h;
		this.visibleCount++;
	}

	
	/**
	 * Advances the shared seed as seed*5 + 752953821 in wrapping int arithmetic and adds seed %
	 * range to the minimum. Java's % keeps the sign of seed, so the step repeats while the sum is
	 * negative.
	 */
	static int randomInRange(int minInclusive, int maxExclusive) {
		int range;
		do {
			range = maxExclusive-minInclusive;
			seed *= 5;
			seed += 752953821;
			range = minInclusive+(seed%range);
		} while(range < 0);
		return range;
	}
	
	/**
	 * Replaces any earlier clip with exactly this rectangle.
	 */
	static void setClipRect(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}

	public static void resetClip(Graphics graphics)
	{
		// Clip to the whole 128×128 screen.
		setClipRect(graphics, 0, 0, 128, 128);
	}
	
	/**
	 * Redraws the bottom standings panel only while a slot is away from place*32, moving each slot
	 * 4 px per frame toward that target.
	 */
	public void drawSlots(Graphics graphics)
	{
		boolean draw = false;
		for(int i = 0; i < 4; i++)
		{
			if(slotOffsets[i] != (kartTable.racers[i].place * 32))
				draw = true;
		}
		if(!draw) return;
		ImageBank.load(17);
		
		graphics.setColor(0,0,0);
		graphics.fillRect(0, 96, 128, 128);
		
		for(int i = 0; i < 4; i ++)
		{
			int temp = (kartTable.racers[i].place*32);
			if(slotOffsets[i] < temp) slotOffsets[i] += 4;
			if(slotOffsets[i] > temp) slotOffsets[i] -= 4;
			resetClip(graphics);
			graphics.setColor(192,192,192);
			graphics.fillRect(slotOffsets[i]+1,96+1,30,30);
			graphics.setColor(128,128,129);
			graphics.drawRect(slotOffsets[i]+2,96+2,28,28);
			setClipRect(graphics, slotOffsets[i]+4,96+4,24,24);
			// Portrait i sits at column i*24 of the strip: slot 32 with i=1 draws the strip at 12,
			// so columns 24–47 show.
			graphics.drawImage(ImageBank.images[17],((slotOffsets[i]+4 - i * 24)), 96+ 4, 0);
		}
	}

}
