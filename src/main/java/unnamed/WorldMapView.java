/*
 * Runs the world-map scene, where a cursor moves over a map image and snaps onto unlocked places,
 * and the fire key then enters the chosen place's map. show loads the "/Bmap" animation: frame 9's
 * boxes are the place hotspots and frame 8's boxes the label area. Index i of hotspots lines up
 * with placeNames, mapNames, placePositions and GameState.mapUnlocked. tick and paint use mapFile
 * and hotspots, so show must run before them, and hide sets these to null again. The chosen place
 * lives in selectedIndex and in the shared GameState.selectedMap, and show reads the latter to
 * place the cursor again.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 世界地图视图
 * 
 * 显示游戏的世界地图，允许玩家选择和移动到不同的地图区域
 */
public final class WorldMapView implements Scene{
	
	/** 地图宽度 */
	private int mapWidth=360;
	/** 地图高度 */
	private int mapHeight=320;
	
	/** 光标X坐标 */
	private int cursorX=0;
	/** 光标Y坐标 */
	private int cursorY=0;
	
	/** 滚动步长 */
	private int scrollStep=8;
	
	/** 场景偏移X坐标 */
	private int scrollX=0;
	/** 场景偏移Y坐标 */
	private int scrollY=0;
	
	/** 垂直偏移量 */
	private int topOffset=40;
	
	/** 是否正在移动光标 */
	private boolean isMoving=false;
	
	/** 所属游戏视图 */
	private GameView owner;
	
	/** 地点名称数组 */
	private static final String[] placeNames = {"\u79b9\u5cea\u5c71", "\u8840\u9b54\u6d1e", "\u8700\u5c71\u91d1\u9876", "\u7075\u77f3\u5c9b", "\u5929\u5bab\u7476\u6c60", "\u7d2b\u8272\u4e91\u5f69", "\u87e0\u6843\u56ed", "\u6cf0\u5c71", "\u7834\u788e\u865a\u7a7a", "\u4e94\u53f0\u5c71", "\u795e\u79d8\u5b9d\u85cf", "\u5ce8\u7709\u5c71", "\u795e\u9b54\u6bbf"};
	/** 地图文件名数组 */
	private static final String[] mapNames={"Map_01","Map_12","Map_62","Map_22","Map_60","Map_31","Map_25","Map_65","Map_40","Map_59","Map_41","Map_57","Map_63"};
	/** 地点入口坐标 [x, y, 参数] */
	private static final int[][] placePositions = {{288,736,1},{176,544,1},{112,240,0},{336,432,1},{240,592,1},{64,416,3},{272,560,1},{96,672,3},{272,320,1},{112,576,1},{288,208,0},{576,240,2},{368,688,0}};
	/** 当前选中的地点索引 */
	private int selectedIndex = -1;
	
	/** 地图动画 */
	private Animation mapFile;
	/** 地图热点区域 */
	private Anchor[] hotspots;
	/** 地点标签区域 */
	private Anchor[] labels;
	
	/** 构造函数 */
	public WorldMapView(GameView game){
		this.owner=game;
	}
	
	/** 释放资源 */
	public final void hide(){
		if(mapFile != null) {
			mapFile.unload();
		}
		mapFile = null;
		hotspots = null;
		labels = null;
	}
	
	/** 初始化地图场景 */
	public final void show(){
		mapFile = new Animation("/Bmap");

		hotspots = mapFile.getFrame(9).getBoxes();
		labels = mapFile.getFrame(8).getBoxes();
		isMoving=false;
		selectedIndex=-1;
		// The MapLv table names each map with the place (hotspot) it belongs to: the current map's
		// place gets the action 1 mark.
		MapLevelLoader.loadMapLevels();
		// Any entry whose name plus ".map" matches the current map sets currentMapIndex, so a
		// later match replaces an earlier one; if none match, the old value stays.
		for(int i=0;i<MapLevelLoader.levelEntries.length;i++){
			if((MapLevelLoader.levelEntries[i].name+".map").equals(owner.gameplayScene.map.mapName)){
				GameState.currentMapIndex=MapLevelLoader.levelEntries[i].count;
			}
		}
		// Centres the cursor on the last selected hotspot; for example, x 100 and width 32 give
		// cursorX 116.
		cursorX=hotspots[GameState.selectedMap].x+(hotspots[GameState.selectedMap].width>>1);
		cursorY=hotspots[GameState.selectedMap].y+(hotspots[GameState.selectedMap].height>>1);
	}
	
	/** 更新地图逻辑和输入处理 */
	public final void tick(){
		// The else-if chain allows only one direction per tick, and any move clears the selection,
		// so fire does nothing until the cursor snaps again.
		if(GameState.isLeftPressed()){
			cursorX-=scrollStep;
			isMoving=true;
			selectedIndex=-1;
			// Keeps the cursor in 0..mapWidth horizontally and 0..mapHeight vertically.
			if(cursorX<0){
				cursorX=0;
			}
		}else if(GameState.isRightPressed()){
			cursorX+=scrollStep;
			isMoving=true;
			selectedIndex=-1;
			if(cursorX>mapWidth){
				cursorX=mapWidth;
			}
		}else if(GameState.isUpPressed()){
			cursorY-=scrollStep;
			isMoving=true;
			selectedIndex=-1;
			if(cursorY<0){
				cursorY=0;
			}
		}else if(GameState.isDownPressed()){
			cursorY+=scrollStep;
			isMoving=true;
			selectedIndex=-1;
			if(cursorY>mapHeight){
				cursorY=mapHeight;
			}
		}else if(GameState.isFire()){
			// Fire acts only on a snapped selection: it enters that map at its entry point and
			// turns the hero to the direction in the third column.
			if(selectedIndex!=-1){
				SceneUtil.enterMap(owner, mapNames[selectedIndex], placePositions[selectedIndex][0], placePositions[selectedIndex][1]);
				GameState.mainHero.setDirection(placePositions[selectedIndex][2]);
			}
		}
		// While a scene transition is running, the hotspot snapping below is skipped.
		if (GameState.transitionState != 0) {
			return;
		}
		
		//移动结束的时候判断光标是否选中某个目标地图
		if(isMoving){
			// The first unlocked hotspot whose box holds the cursor, edges included, wins; the
			// cursor moves to its centre. If no hotspot matches, the loop clears isMoving at the
			// last index.
			for(int i=0;i<hotspots.length;i++){
				if(GameState.mapUnlocked[i]==1
				&&(cursorX>=hotspots[i].x
				&&cursorX<=(hotspots[i].x+hotspots[i].width)
				&&cursorY>=hotspots[i].y
				&&cursorY<=(hotspots[i].y+hotspots[i].height))){
					cursorX=hotspots[i].x+hotspots[i].width/2;
					cursorY=hotspots[i].y+hotspots[i].height/2;
					selectedIndex=i;
					GameState.selectedMap=i;
					isMoving=false;
					return;
				}else if(i==hotspots.length-1){
					isMoving=false;
				}
			}
		}
	}
	
	/** 触屏回调（未使用） */
    public final void pointerPressed(int x, int y){
	}
	
	/** 绘制地图界面 */
	public final void paint(Graphics g){
		//修正偏移
		scrollX=cursorX-GameState.originX;
		// Scrolls so the cursor sits at the screen origin, clamped to the map; e.g. cursorX 300,
		// originX 120 and screenWidth 240 give 180, cut back to 360-240 = 120.
		scrollY=cursorY-GameState.originY;
		if(scrollX<0){
			scrollX=0;
		}
		if(scrollY<0){
			scrollY=0;
		}
		if(scrollX>(mapWidth-GameState.screenWidth)){
			scrollX=(mapWidth-GameState.screenWidth);
		}
		// The vertical limit adds topOffset because the map is drawn 40 pixels lower.
		if(scrollY>(topOffset+mapHeight-GameState.screenHeight)){
			scrollY=(topOffset+mapHeight-GameState.screenHeight);
		}
		
		//绘制背景
		drawLayer(g,-scrollX,-scrollY+topOffset,9, mapFile);
		//绘制背景上的已开启的传送点
		for(int i=0;i<hotspots.length;i++){
			// Unlocked places of type 1 get frame 6 as a marker and type 3 get frame 5; other
			// types get none.
			if(GameState.mapUnlocked[i]==1){
				if(hotspots[i].type==1){
					drawLayer(g,hotspots[i].x+(hotspots[i].width>>1)-scrollX,hotspots[i].y+(hotspots[i].height>>1)-scrollY+topOffset,6, mapFile); 
				}
				if(hotspots[i].type==3){
					drawLayer(g,hotspots[i].x+(hotspots[i].width>>1)-scrollX,hotspots[i].y+(hotspots[i].height>>1)-scrollY+topOffset,5, mapFile); 
				}
			}
		}
		// Advances the animation by one step and draws it at the centre of the current map's
		// hotspot.
		mapFile.advance(1, -1);
		mapFile.draw(g,hotspots[GameState.currentMapIndex].x+(hotspots[GameState.currentMapIndex].width>>1)-scrollX,hotspots[GameState.currentMapIndex].y+(hotspots[GameState.currentMapIndex].height>>1)-scrollY+topOffset);
		//绘制光标
		drawLayer(g,cursorX-scrollX,cursorY-scrollY+topOffset,7, mapFile);
		//绘制上层
		drawLayer(g,GameState.originX,GameState.originY,8, mapFile);
		//绘制地名
		if(selectedIndex!=-1){
			g.setFont(GameState.font);
			// Anchor 17 is Graphics.TOP|HCENTER, so the name is centred on the label box in white
			// with a black border.
			ImageLoader.drawBorderedString(placeNames[selectedIndex],labels[0].x+labels[0].width/2+GameState.originX,labels[0].y+GameState.originY,17,g,0xffffff,0,4);
		}
	}

	/** 事件回调（未使用） */
	public final void writeTo(InputEvent out){
	}
	/** 数据读取回调（未使用） */
	public final void readFrom(DataInputStream stream){
	}
	/** 销毁回调（未使用） */
	public final void dispose(){
	}
	
	/** 绘制指定图层 */
	private static void drawLayer(Graphics g,int x,int y,int index, Animation animation){
		// Resets the clip to the whole screen before each frame, so a clip left by earlier drawing
		// does not cut it off.
		g.setClip(0,0,GameState.screenWidth,GameState.screenHeight);
		animation.getFrame(index).paint(g, x,y);
	}
	
}
