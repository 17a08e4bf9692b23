package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Start-up screen: shows the game logos and asks whether to play sound,
 * then runs the logo animation before handing over to the title scene.
 * */
public final class SplashScreen implements Scene
{	private GameView owner;
	private int state;
	
	//Intro sprites
	private Image[] logoImages;
	private Image soundAskImage;
	
	//Game logo tiles
	private Image background;
	private Image[] logoTiles;
	
	private int frameIndex;
	private boolean introDone;
	
	/**
	 * Left edges of the three logo positions, before the per-frame x shift is added.
	 */
	private int[] xOffsets = new int[]{23, 94, 165};
	//Per frame: x shift and tile index (-1 for none) for each of the three logo positions
	private int[][] animFrames = new int[][]
	{	{2, 2, 1, 0, 1, 1},
		{2, 2, 1, 0, 1, 1},			
		{2, 2, 1, 0, 1, 1},		
		{2, 2, 1, 0, 1, 1},			
		{2, 2, 1, 0, 1, 1},
		{2, 2, 1, 0, 1, 1},
		{2, 2, 1, 0, 1, 1},
		{2, 2, 1, 0, 1, 1},
		{2, 2, 1, 0, 1, 1},
		{2, 2, 1, 0, 1, 1},
				
		{0, -1, 0, -1, 0, -1},			
		{0, -1, 1, 5, 0, -1},
		{0, -1, 0, -1, 0, -1},
		{0, -1, 1, 5, 0, 6},
		{0, 6, 0, -1, 0, 7},
		{0, 7, 1, 5, 0, 6},
		{0, 6, 0, -1, 0, 7},
		{0, -1, 1, 5, 0, -1},
		{0, -1, 0, -1, 0, -1},
		{0, -1, 1, 5, 0, 6},
		{0, 6, 0, -1, 0, 7},
		{0, 7, 1, 5, 0, 6},
		{0, 6, 0, -1, 0, 7},
		{0, -1, 1, 5, 0, -1},
		{0, -1, 0, -1, 0, -1},
		{0, -1, 1, 5, 0, 6},
		{0, 6, 0, -1, 0, 7},
		{0, 7, 1, 5, 0, 6},
		{0, 6, 0, -1, 0, 7},
				
		{0, -1, 2, 2, 1, 5},
		{1, 5, 2, 2, 0, -1},
		{0, -1, 2, 2, 1, 5},
		{1, 3, 2, 2, 0, -1},
		{1, 3, 2, 2, 1, 5},
	
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},	
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},	
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3},
		{1, 4, 2, 2, 1, 3}
	};
	
	//Bottom-left and bottom-right touch areas
    private int[][] hitBoxes = new int[][]
    {   {0, GameState.screenHeight-GameState.hitMargin, GameState.hitWidth, GameState.screenHeight},
    	{GameState.screenWidth-GameState.hitWidth, GameState.screenHeight-GameState.hitMargin,
    	 GameState.screenWidth, GameState.screenHeight}
    };
	
	public SplashScreen(GameView owner)
	{	this.owner = owner;
	}
	
	/**
	 * Drops the image references so the splash images can be collected once the scene is left.
	 */
	public final void hide()
	{	if(logoImages != null)
		{	for(int i = 0; i<logoImages.length; i++)
			{	logoImages[i] = null;
			}
		}
		logoImages = null;
		soundAskImage = null;
		
		background = null;
		if(logoTiles != null)
		{	for(int i = 0; i<logoTiles.length; i++)
			{	logoTiles[i] = null;
			}
		}
		logoTiles = null;
	}

	public final void show()
	{	logoImages = new Image[2];
		for(int i = 0; i<logoImages.length; i++)
		{	logoImages[i] = ImageLoader.loadImage("/gameLogo"+i+".png");
	    }
		soundAskImage = ImageLoader.loadImage("/soundAsk.png");
		background = ImageLoader.loadImage("/bg.png");
		// Tiles 0 to 5 come from logo0 to logo5, and tiles 6 and 7 from logo51 and logo52,
		// matching the tile indices in animFrames.
		logoTiles = new Image[8];
		for(int i = 0; i<logoTiles.length; i++)
		{	if(i<logoTiles.length-2)
			{	logoTiles[i] = ImageLoader.loadImage("/logo"+i+".png");
			}
			else if(i == logoTiles.length-2)
			{	logoTiles[i] = ImageLoader.loadImage("/logo51.png");
			}
			else if(i == logoTiles.length-1)
			{	logoTiles[i] = ImageLoader.loadImage("/logo52.png");
			}
		}
		introDone = false;
	}
	
	/**
	 * Both states restart the frame counter.
	 */
	private void setState(int state)
	{	this.state = state;
		switch(this.state)
		{	case 0: frameIndex = 0; break;
			case 1: frameIndex = 0; break;
		}
	}
	
	public final void tick()
	{	switch(state)
		{	case 0:
			{	//Animation not done
				if(!introDone)
				{	frameIndex++;
					// About 21 ticks pass before the sound prompt is shown and input is accepted.
					if(frameIndex>20)
					{	introDone = true;
					}
					return;
				}
				//User asking for sound...
				if(GameState.isSoundYes())
				{	GameState.musicOn = true;
					// The title music player is closed first, so only one player is open.
					owner.stopMusic();
				    owner.audioPlayer = new SoundPlayer("tiger.mid", 1, 0);
				    owner.audioPlayer.play();
					setState(1);
					// Input is cleared so the same key press does not carry into the next state.
					GameState.clearInput();
				}
				//...chose to cancel all sound...
				else if(GameState.isSoundNo())
				{	GameState.musicOn = false;
					owner.pauseMusic();
					setState(1);
					GameState.clearInput();
				}
			} break;
			case 1:
			{	frameIndex++;
				// After the last row the title scene takes over; frameIndex stays past the end, so
				// paint must not run for state 1 again. The title's images and tables are already
				// loaded, so only the splash images are dropped and the title music is made anew.
				if(frameIndex>=animFrames.length)
				{	hide();
					owner.stopMusic();
					owner.loadMusic(-1, "0.mid", 0);
					owner.titleScene.enterMenu(3);
					GameState.startGame();
				}
			}
		}
	}

	public final void paint(Graphics g)
	{	g.setColor(0x0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		switch(state)
		{	case 0:
			{	g.drawImage(logoImages[0], GameState.screenWidth>>1, 0, Graphics.TOP|Graphics.HCENTER);
				// The second logo sits 10 pixels below the first one.
				g.drawImage(logoImages[1], GameState.screenWidth>>1, logoImages[0].getHeight()+10, Graphics.TOP|Graphics.HCENTER);
				if(introDone)
				{	g.drawImage(soundAskImage, GameState.screenWidth>>1, GameState.screenHeight, Graphics.BOTTOM|Graphics.HCENTER);
				}
			} break;
			case 1:
			{	g.drawImage(background, GameState.screenWidth>>1, GameState.screenHeight>>1, Graphics.VCENTER|Graphics.HCENTER);
				// Columns 0, 2 and 4 are x shifts, and columns 1, 3 and 5 are tile indices, with
				// -1 meaning the position is left empty.
				if(animFrames[frameIndex][1] != -1)
				{	g.drawImage(logoTiles[animFrames[frameIndex][1]], xOffsets[0]+animFrames[frameIndex][0],
			    	            (GameState.screenHeight>>1)-15, Graphics.VCENTER|Graphics.LEFT);
				}
				if(animFrames[frameIndex][3] != -1)
				{	g.drawImage(logoTiles[animFrames[frameIndex][3]], xOffsets[1]+animFrames[frameIndex][2],
			    	            (GameState.screenHeight>>1)-15, Graphics.VCENTER|Graphics.LEFT);
				}
				if(animFrames[frameIndex][5] != -1)
				{	g.drawImage(logoTiles[animFrames[frameIndex][5]], xOffsets[2]+animFrames[frameIndex][4],
			    	            (GameState.screenHeight>>1)-15, Graphics.VCENTER|Graphics.LEFT);
				}
			}
		}
	}

	public final void readFrom(DataInputStream in)
	{}

	public final void writeTo(InputEvent out)
	{}

	public final void pointerPressed(int x, int y)
	{
	    switch(state)
	    {	case 0:
	        {
	        	//Prompt for music
	        	if(introDone)
	        	{	if(!ImageLoader.inRect(new Point(x, y), hitBoxes[0]))
	        		{	new Point(x, y);
        			}
	        	}
	        } break;
	    }
	}
	
	public final void dispose()
	{	GameState.clearInput();
	}
}
