/*
 * Builds and runs the menu screens on one shared BattleView. init must run first: it builds a
 * fresh BattleView, fills its tables through loadTables (which also picks the starting screen),
 * loads sound assets, sets up the 3D scene through setupScene, then creates the fifteen screens
 * and attaches each one to the view with its index. After that, handleKey feeds each key bit to
 * the view's key repeater and switches screens based on the current screen's phase, and
 * updateCurrent runs that screen's update. context.menuState.ready marks that the first init has
 * finished, so options, column and score are reset only once.
 */
package galvaVel;

import app.battle.CameraRig;
import app.battle.Context;
import app.battle.MapData;
import app.battle.RaceCar;
import app.render.AssetLoader;
import app.render.ImageCell;

import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Vector3D;

/**
 * Owns the fifteen menu screens and their shared BattleView. The screen that runs is the one
 * indexed by context.menuState.level, so level must stay within 0..14.
 */
public final class MenuController {
	/**
	 * Holds the 16 sound ids loaded by init; the last four slots stay 0.
	 */
	short[] itemIds = new short[20];
	/**
	 * Shared with every screen through attachScene. init replaces it, so screens attached earlier
	 * keep the old instance.
	 */
	BattleView state = new BattleView();
	MenuPanel[] screens = new MenuPanel[15];
	Context context = null;
	Texture texture = null;
	
	/**
	 * Returns false if there is no view or the car or camera is missing. It places a new car at
	 * the origin and aims the camera from its position, target and up vectors, so the car must be
	 * built first.
	 */
	private boolean setupScene() {
		boolean bool = true;
	  	if (this.state == null) {
	  		return false;
	  	}
	  	// Option defaults are written only before the first init completes: every value is 0
	  	// except values[1], which is 1.
	  	if (!this.context.menuState.ready) {
	  		this.context.world.options.values[0] = 0;
	  		this.context.world.options.values[1] = 1;
	  		this.context.world.options.values[2] = 0;
	  		this.context.world.options.values[3] = 0;
	  		this.context.world.options.values[4] = 0;
	  		this.context.world.options.values[5] = 0;
	  		this.context.world.options.values[6] = 0;
	  		this.context.world.options.values[7] = 0;
	  		this.context.world.options.values[8] = 0;
	  	}
	  	this.state.car = null;
	  	this.state.car = new RaceCar(this.context.view);
	  	if (this.state.car != null) {
	  		this.state.car.loadTrack(null, this.context.world.options, (byte)0x27);
	  		this.state.car.motion.position.x = 0;
	  		this.state.car.motion.position.y = 0;
	  		this.state.car.motion.position.z = 0;
	  	} else {
	  		bool = false;
	  	}
	  	this.state.camera = null;
	  	this.state.camera = new CameraRig(this.context.view);
	  	if (this.state.camera != null) {
	  		this.state.camera.reset(this.state.car.motion.position,
	  			this.state.car.motion.target,
	  			this.state.car.motion.up,
	  			11000, 22527);
	  	} else {
	  		bool = false;
	  	}
	  	Vector3D lightDir = new Vector3D();
	  	lightDir.x = 0;
	  	lightDir.y = 0;
	  	lightDir.z = 4096;
	  	this.context.view.renderer.setLightDirection(lightDir, 4096);
	  	this.context.view.renderer.setAmbientLight(1228);
	  	return bool;
	}
	
	public MenuController(Context a_ctx) {
		this.context = a_ctx;
	}
	
	public final void updateCurrent() {
	  	if (this.screens[this.context.menuState.level] != null) {
	     	this.screens[this.context.menuState.level].update();
	  	}
	}
	
	private void loadTables() {
	  	// The screen shown after init is the one stored in world.returnScreen, not screen 0.
	  	this.context.menuState.level = this.context.world.returnScreen;
	  	if (this.state != null) {
	  		int[] pos = new int[] {
	  			88, 181,
	  			85, 207,
	  			2, 2,
	  			-2, 30,
	  			0, 200,
	  			0, 121,
	  			128, 121,
	  			0, 9,
	  			134, 9
	  		};
	  		for (int i = 0; i < 9; i++) {
	  			this.state.cells[i].srcX = pos[i*2];
	  			this.state.cells[i].srcY = pos[i*2 + 1];
	  		}
	  		// reset already sets threshold 6 and limit 20, so both keys repeat after 20 held ticks
	  		// and then every 6 ticks.
	  		this.state.inputState.reset();
	  		this.state.inputState.threshold = 6;
	  		this.state.inputState.limit = 20;
	  		// Rows 3, 6 and 7 list entries 0 to 4 and the other rows list 0 to 2; -1 fills the
	  		// unused slots.
	  		int[][] trans = new int[][]{{0,1,2,-1,-1,-1,-1,-1,-1,-1},
	  			{0,1,2,-1,-1,-1,-1,-1,-1,-1},
	  			{0,1,2,-1,-1,-1,-1,-1,-1,-1},
	  			{0,1,2,3,4,-1,-1,-1,-1,-1},
	  			{0,1,2,-1,-1,-1,-1,-1,-1,-1},
	  			{0,1,2,-1,-1,-1,-1,-1,-1,-1},
	  			{0,1,2,3,4,-1,-1,-1,-1,-1},
	  			{0,1,2,3,4,-1,-1,-1,-1,-1},
	  			{0,1,2,-1,-1,-1,-1,-1,-1,-1}};
	  		for (int i = 0; i < 9; i++) {
	  			for (int j = 0; j < 10; j++) {
	  				this.state.costTable[i][j] = trans[i][j];
	  			}
	  		}
	  		int[][] weight = new int[][]{{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0},
	  			{1,0,0,0,0,0,0,0,0,0}};
	  		for (int i = 0; i < 9; i++) {
	  			for (int j = 0; j < 10; j++) {
	  				this.state.statTable[i][j] = weight[i][j];
	  			}
	  		}
	  		int[] id = new int[] {
	  			20201, 20202, 20203, 20204,
	  			20205, 20206, 20207, 20208,
	  			20209, 20210, 20211, 20212,
	  			20213, 20214, 20215, 20216,
	  			0, 0, 0, 0};
	  		for (int i = 0; i < 20; i++) {
	  			this.state.unitIds[i] = id[i];
	  		}
	  		int[] menuItems = new int[] {
	  			1, 0, 0, 0, 0,
	  			0, 0, 0, 0, 0,
	  			0, 0, 0, 0, 0,
	  			0, 0, 0, 0, 0};
	  		for (int i = 0; i < 20; i++) {
	  			this.state.unitOrder[i] = menuItems[i];
	  		}
	  	}
	}
	
	/**
	 * Returns false if any sound, the scene setup or any screen's attachScene fails, but keeps
	 * going so that every slot is still filled.
	 */
	public final boolean init() {
	  	AssetLoader assets = new AssetLoader();
	  	texture = assets.getTexture(2003);
	  	System.gc();
	  	context.view.renderer.drawTextureFlipped(0, texture, 83894432, 40);
	  	context.view.renderer.drawTextureFlipped(1, texture, 83894464, 8);
	  	boolean bool = true;
		// Every screen slot is cleared first, so a screen that fails to build stays null and is
		// reported by the check loop below.
		this.state = null;
		for (int i = 0; i < 15; i++) {
			this.screens[i] = null;
		}
		this.state = new BattleView();
		if (this.state == null) {
			bool = false;
		}
		// The cells must exist before loadTables writes their srcX and srcY.
		for (int i = 0; i < 9; i++) {
			this.state.cells[i] = new ImageCell(0, 0);
		}
		loadTables();
		short[] menuItems = new short[] {
			21101, 21102, 21103, 21001,
			21002, 21003, 21004, 21005,
			21006, 21007, 21008, 21009,
			21013, 21014, 21015, 21016};
		AssetLoader assetLoader = new AssetLoader();
		if (this.state != null) {
			// Each of the 16 ids is copied into itemIds and loaded through getSound into the
			// matching sprites slot.
			for (int i = 0; i < menuItems.length; i++) {
				itemIds[i] = menuItems[i];
				this.state.sprites[i] = null;
				this.state.sprites[i] = assetLoader.getSound(itemIds[i]);
				if (this.state.sprites[i] == null) {
					bool = false;
				}
			}
		}
		if (!setupScene()) {
			bool = false;
		}
	  	MapData mapData;
	  	(mapData = new MapData()).load(assetLoader);
	  	System.gc();

	  	if (this.state != null) {
	  		this.state.cameraPos.x = -200;
	  		this.state.cameraPos.y = 500;
	  		this.state.cameraPos.z = 150;
	  		this.state.cameraTarget.x = 0;
	  		this.state.cameraTarget.y = -100;
	  		this.state.cameraTarget.z = -100;
	  		this.state.lightDir.x = 0;
	  		this.state.lightDir.y = 150;
	  		this.state.lightDir.z = 0;
	  		this.state.frame = 6963;
	  	}
	  	this.screens[0] = new LoadingScene(this.context);
	  	this.screens[1] = new MainMenu(this.context);
	  	this.screens[3] = new OptionMenu(this.context);
	  	this.screens[4] = new RankScene(this.context);
	  	this.screens[5] = new ResultScene(this.context);
	  	this.screens[6] = new StatusScene(this.context);
	  	this.screens[9] = new BriefingScene(this.context);
	  	this.screens[10] = new EndScene(this.context);
	  	this.screens[11] = new ResultScene2(this.context);
	  	this.screens[7] = new OptionScene(this.context);
	  	this.screens[8] = new HelpScene(this.context);
	  	this.screens[12] = new NullMenu(this.context);
	  	this.screens[13] = new DemoMenu(this.context);
	  	this.screens[2] = new IdleScene(this.context);
	  	this.screens[14] = new TitleScene(this.context);
	  	// Each screen is attached with its own slot index, which is also the menuState.level value
	  	// that selects it.
	  	for (int i = 0; i < 15; i++) {
	  		if (this.screens[i] == null) {
	  			bool = false;
	  		} else if (!this.screens[i].attachScene(this.state, i)) {
	  			bool = false;
	  		}
	  	}
	  	// Column and score are reset only on the first init. Tracks 0-2 then play at the
	  	// column volume.
	  	if (!this.context.menuState.ready) {
	  		this.context.menuState.column = 60;
	  		this.context.menuState.score = 0;
	  	}
	  	this.context.view.sound.setTrackVolume(0, this.context.menuState.column);
	  	this.context.view.sound.setTrackVolume(1, this.context.menuState.column);
	  	this.context.view.sound.setTrackVolume(2, this.context.menuState.column);
	  	this.context.view.sound.releaseDevice();
	  	// Set last, so setupScene and the block above see ready as false only during the first
	  	// init.
	  	this.context.menuState.ready = true;
	  	return bool;
	}
	
	/**
	 * Returns false only when the current screen's getPhase is negative. The repeater is ticked
	 * before the phase is read, so its state includes this key bit. menuState.level must be within
	 * 0..14, or the array access throws.
	 */
	public final boolean handleKey(int a_keyBit) {
		int result = 0;
		boolean bool = true;
		if (this.state != null) {
			this.state.inputState.tick(a_keyBit);
		}
		if (this.screens[this.context.menuState.level] != null) {
			result = this.screens[this.context.menuState.level].getPhase();
		}
		// A positive phase switches to the screen numbered by menuState.score: a score of 4 makes
		// level 4, the RankScene.
		if (result > 0) {
			this.context.menuState.level = this.context.menuState.score;
		} else if (result < 0) {
			bool = false;
		}
		return bool;
	}
}
