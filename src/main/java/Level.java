import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one loaded level: its tiles, tile sheets, collision boxes and camera. It also draws the
 * level and answers bounds and collision queries.
 */
public final class Level
{
	//
	//	level info
	public byte			levelId		= -1;
	public short		worldWidth;
	public short		worldHeight;
	public short		tilesPerRow;
	public short		tileRows;
	public Rect			camera		= new Rect((short)0, (short)0, Game.m_screenWidth, Game.m_screenHeight);
	public short		spawnX;
	public short		spawnY;

	//
	//	tile info
	public byte			sheetCount 		= 0;
	public short		tileCount 		= 0;
	public Tile[]	tiles 			= null;
	public TileSheet[]	sheets 			= null;
	public long			nextAnimTime	= 0;
	public boolean		animTick		= false;
	public byte			collisionDisabled	= 0;	//	non-zero skips the detailed collision boxes
	
	//
	//	collision map
	public Rect[]		collisionBoxes	= null;
	public int			boxCount		= 0;
	public short		boundsTop;
	public short		collisionTop;
	

	//
	//	scrolling
	public byte			followMode		= 0;
	public short		followOffset	= 0;
	
	
	public int			specialTileIndex	= -1;

	
	
	
	public final void unload()
	{
		// Throws if called before loadLevel, because tiles, sheets and collisionBoxes are all null
		// until then.
		for (int i = 0; i < this.tiles.length; i++)
		{
			this.tiles[i] = null;				
		}
		this.tiles = null;
		System.gc();
		 
		for (int i = 0; i < this.sheets.length; i++)
		{
			if (this.sheets[i] != null)
			{
				this.sheets[i].release();				
			}
			this.sheets[i] = null;	
		}
		this.sheets = null;
		System.gc();

		for (int i = 0; i < this.collisionBoxes.length; i++)
		{
			this.collisionBoxes[i] = null;
		}
		this.collisionBoxes = null;
		System.gc();
}
	
	
	
	
	



	public final void setSpawn(short x, short y)
	{
		this.spawnX = x;
		this.spawnY = y;
	}


	
	
	public final void loadLevel(byte levelId) throws IOException
	{
		DataInputStream dataIn = null;
		try
		{
			Game.setProgressText("Loading Level" + levelId);
			this.levelId	= levelId;
			this.spawnX		= 16;
			this.spawnY		= 40 * 4;
			Game.m_level.animTick = false;
			

			//	Open data stream
			dataIn = new DataInputStream(SaveStore.openResource("/lvl" + levelId + "/" + levelId + ".dat"));

			//	Name
			Game.setProgressText("Reading Data");
			short nameLength = dataIn.readShort();
			String name = "";
			for (int n = 0; n < nameLength; n++)
			{
				// Each byte is widened to a char, so only single-byte text comes out as written.
				name += (char)dataIn.readByte();
			}
			//	Get detail text
			short detailLength = dataIn.readShort();
			String detail = "";
			for (int n = 0; n < detailLength; n++)
			{
				detail += (char)dataIn.readByte();
			}
	
			this.worldWidth = dataIn.readShort();
			this.worldHeight = dataIn.readShort();
	
			this.camera.x = dataIn.readShort();
			this.camera.y = dataIn.readShort();
	
			//	Get back GFX no
			this.sheetCount = (byte) (dataIn.readByte() & 0xFF);
	
			this.tileCount = dataIn.readShort();

			
			Tile tile;
			//
			//	add world tiles
			tiles = new Tile[tileCount];
			Game.setProgressText("Loading Tiles");
	
			//	Write info on each tile
			for (int t = 0; t < tileCount; t++)
			{
				tile = new Tile();
				//	identifier
				tile.kind			= dataIn.readByte();

				tile.maxHealth		= dataIn.readShort();
				tile.width			= dataIn.readShort();
				// Masking with 0xFFFF keeps the sign of the byte, so values from 128 up come out
				// negative. Height is masked with 0xFF instead; speed is corrected below.
				tile.height			= (short) (dataIn.readByte() & 0xFF);
				tile.speed			= (short) (dataIn.readByte() & 0xFFFF);
				if (tile.speed < 0)
				{
					// Turns the negative value back into the unsigned byte value; for example, -56
					// becomes 200.
					tile.speed += 256;
				}
				tile.state			= dataIn.readByte();
				tile.facing			= dataIn.readByte();
				tile.animFrame		= dataIn.readByte();
				tile.hitCount 		= dataIn.readByte();
				tile.lives 			= dataIn.readByte();
				dataIn.readByte();	//	unused
				dataIn.readByte();	//	unused
				
				this.tiles[t]		= tile;
			}
			
			
			
			
			
			Game.setProgressText("Loading Collision Info");

			//
			//	collision data
			this.collisionTop	= dataIn.readShort();
			this.boundsTop		= dataIn.readShort();
			this.boxCount		= dataIn.readShort();
			
			this.collisionBoxes = new Rect[this.boxCount];
			Rect box;
			for (int i = 0; i < this.boxCount; i++)
			{
				box 		= new Rect();
				box.x		= dataIn.readShort();
				box.y		= dataIn.readShort();
				box.width	= dataIn.readShort();
				box.height	= dataIn.readShort();
				
				this.collisionBoxes[i] = box;
			}

			
			
			
			
			
			
			//
			//	map tiles to area
			this.tilesPerRow 	= (short)(this.worldWidth / 32);
			this.tileRows		= (short)(this.worldHeight / 32);

			Game.setProgressText("Loading Tile Gfx");

			this.sheets = new TileSheet[this.sheetCount];
			for (byte i = 0; i < this.sheetCount; i++)
			{
				this.sheets[i] = new TileSheet();
				this.sheets[i].loadImage("/lvl" + levelId + "/" + i + ".png");
			}
			
	        Game.setProgressText("Set Tile Info");
			for (int i = 0; i < this.tileCount; i++)
			{
				tile = this.tiles[i];
				if (tile != null)
				{
					//
					// Handle animated tiles set group based on count & type
					if (tile.facing > 1)
					{
						if (sheets[tile.kind]  == null)
						{
							continue;
						}
						sheets[tile.kind].setGrid(tile.facing, (byte)1);
						// Maps the raw delay value to a tick count per frame. Values not listed
						// here are kept as they are.
						switch (tile.hitCount)
						{
							case 0 :
								tile.hitCount = 1;
								break;
							case 4 :
							case 5 : 
								tile.hitCount = 1;
								break;
							case 6 :
							case 7 :
								tile.hitCount = 2;
								break;
							case 8 :
							case 9 :
							case 10:
								tile.hitCount = 3;
								break;
						}
						// Team is used as the countdown until the next frame change, measured in
						// animation ticks.
						tile.team = tile.hitCount;
					}
					switch (tile.state)
					{
						case 6: //	spawn point
							this.spawnX	= tile.maxHealth;
							this.spawnY = (short)(tile.width + tile.speed);
							tile.active	= false;
							break;
						case 16:
							//
							//	effect will be looped by this level
							this.specialTileIndex = i;
							
							Game.m_effectsManager.spawn((byte) 1, (byte) 1, (byte) 15, (short)(tile.maxHealth + 15), (short)(tile.width - 8 + tile.speed), null);
							break;
						case 17:
							// Divides by facing, so a facing of 0 here throws and ends the whole
							// load early.
							Game.m_effectsManager.spawn((byte) 1, (byte) 1, (byte) 16, (short)(tile.maxHealth + (tile.height / tile.facing / 2)), (short)(tile.width + tile.speed), this.sheets[tile.kind]);
							tile.active = false;
							break;
						case 99: //	Tile DISABLED
							tile.active	= false;
							break;
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure is reported and swallowed, leaving the level partly loaded. The progress
			// text below still says the level is loaded.
			Game.showFailure(e.getMessage());
		}
		finally
		{
			try { dataIn.close(); } catch (Exception e) { }
		}
		Game.setProgressText("Level Loaded");
	}
	
	
	
	
	
	




	public final void draw(Graphics graphics)	
	{
		
		//
		//	tile animation ticker
		if (nextAnimTime < Game.getElapsedMillis())
		{
			animTick = true;
			// The animation ticks at most once every 50 ms. Every visible animated tile steps its
			// countdown on the same tick.
			nextAnimTime = (Game.getElapsedMillis() + 50);
		}
		else
		{
			animTick = false;
		}
		
		
		// temp variables
		int x = 0;
		Tile tile;
		int drawX = 0;
		int drawY = 0;
		
		graphics.setClip(0,0, Game.m_screenWidth, Game.m_screenHeight);
		
		//	first render the grid of tiles in the visible screen area (fast)
		for (int row = (camera.y / 32); row <= ((camera.y + Game.m_screenHeight) / 32); row++)
		{
			for (int colX = (camera.x / 32); colX <= ((camera.x + Game.m_screenWidth) / 32); colX++)
			{
				//
				//	get tile (columns past the row end wrap around)
				x = colX;
				// One wrap is applied: a column one row-width past the end reads the same row's
				// tile from the start.
				if (colX >= tilesPerRow)
				{
					x -= tilesPerRow;
				}
				
				// Tiles outside the visible rows and columns are never updated, so their animation
				// pauses while they are off screen.
				if (row < tileRows && (x + (row * tilesPerRow)) < tileCount && tiles[x + (row * tilesPerRow)].active)
				{
					tile = tiles[x + (row * tilesPerRow)];
					//
					//	update animation frame
					if (tile.hitCount != 1 && animTick)
					{
						tile.team--;
						if (tile.team < 1)
						{
							tile.team = tile.hitCount;
							tile.lives++;
							if (this.specialTileIndex == (x + (row * tilesPerRow)) && this.levelId == 0)
							{
								//	on level 0 the special tile skips its last frame
								tile.lives %= tile.facing - 1;
							}
							else
							{
								tile.lives %= tile.facing;
							}
						}				
					}
					
					//
					//	render
					if (x + (row * tilesPerRow) >= 0)
					{
						//	Translate Tile position to Screen position (relative to camera)
						drawX = ((short)tile.maxHealth) - camera.x;
						drawY = ((short)tile.width) - camera.y;
						if (tile.facing > 1)
						{
							// The clip is a single frame wide (animFrame) and speed tall. The
							// image is shifted left by frame index times frame width, so the
							// wanted frame shows through the clip.
							graphics.setClip(drawX, drawY, tile.animFrame, tile.speed);
							graphics.drawImage(sheets[tile.kind].image, 
									drawX - (tile.lives * tile.animFrame), 
									drawY,
									Graphics.TOP | Graphics.LEFT);
							graphics.setClip(0,0, Game.m_screenWidth, Game.m_screenHeight);
						}
						else
						{
							graphics.drawImage(sheets[tile.kind].image, 
							               drawX - (tile.lives * tile.animFrame), 
										   drawY,
											Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		
		//	FINALLY DRAW ALL THE NON GRID TILES (SLOW)
		for (int t = tilesPerRow * tileRows; t < tileCount; t++)
		{
			//
			//	ensure tile is active
			if (!tiles[t].active)
			{
				continue;
			}
			
				tile = tiles[t];
					//
					//	update animation frame
					if (tile.hitCount != 1 && animTick)
					{
						tile.team--;
						if (tile.team < 1)
						{
							tile.team = tile.hitCount;
							tile.lives++;
							if (this.specialTileIndex == (t) && this.levelId == 0)
							{
								//	on level 0 the special tile skips its last frame
								tile.lives %= tile.facing - 1;
							}
							else
							{
								tile.lives %= tile.facing;
							}
						}				
					}
					//
					//	render
					if (t >= 0)
					{
						//	Translate Tile position to Screen position (relative to camera)
						drawX = ((short)tile.maxHealth) - camera.x;
						drawY = ((short)tile.width) - camera.y;
						if (tile.facing > 1)
						{
							graphics.setClip(drawX, drawY, tile.animFrame, tile.speed);
							graphics.drawImage(sheets[tile.kind].image, 
									drawX - (tile.lives * tile.animFrame), 
									drawY,
									Graphics.TOP | Graphics.LEFT);
							graphics.setClip(0,0, Game.m_screenWidth, Game.m_screenHeight);
						}
						else
						{
							graphics.drawImage(sheets[tile.kind].image, 
							               drawX - (tile.lives * tile.animFrame), 
										   drawY,
											Graphics.TOP | Graphics.LEFT);
						}
					}
		}

		return;
	}
	
	
	
	



	
	
	//
	//	ensure actor is within level area (at least partially)
	public final boolean isInBounds(short x, short y)
	{		
		//
		//	level top check
		if (y < this.boundsTop)
		{
			return false;
		}
		//
		//	level bottom check
		if (y > this.worldHeight)
		{
			return false;
		}
		//
		//	level left check
		if (x < 0)
		{
			return false;
		}
		//
		//	level right check
		if (x > this.worldWidth)
		{
			return false;
		}
		
		return true;
	}
	
	
	
	
	
	//
	//	ensure point is inside the level and outside every collision box
	public final boolean isPassable(short x, short y)
	{
		//
		//	level top check
		if (y < this.collisionTop)
		{
			return false;
		}
		//
		//	level bottom check
		if (y > this.worldHeight)
		{
			return false;
		}
		//
		//	level left check
		if (x < 0)
		{
			return false;
		}
		//
		//	level right check
		if (x > this.worldWidth)
		{
			return false;
		}
		//
		//	detailed check (if enabled)
		if (this.collisionDisabled == 0)
		{
			//
			//	loop through detailed collision boxes
			for (int i = 0; i < this.collisionBoxes.length; i++)
			{
				if (this.collisionBoxes[i].contains(x,y))
				{
					return false;
				}
			}
		}
		
		//
		//	is passable
		return true;
	}
	
	
	
	
	//
	//	check whether a square of the given size overlaps the camera view
	public final boolean overlapsBox(short x, short y, byte size)
	{
		return camera.overlaps(x, y , (short)size, (short)size);
	}
	
	
	
	
	
	//
	//	project x on screen
	public final short toScreenX(short x)
	{
		return (short)(x - camera.x);
	}
	
	
	
	
	public final Offset toScreenPoint(short x, short y)
	{
		Offset point = new Offset();
		//
		//	project onscreen
		point.offsetY = (short)(y - camera.y);
		point.offsetX = (short)(x - camera.x);
		return point;
	}
	
	
	
	//
	//	Center camera on tile
	public final void followTarget(short targetX, short targetY, short offset)
	{
		//
		//	temporarly set start x and y
		short localX = (short)(targetX - Game.m_centerX);
		short localY = (short)(targetY - Game.m_centerY);
		
		if (this.followMode == 1)
		{
			localX = (short)(localX - this.followOffset);
		}
		
		//
		//	ensure player is still visible ...
		if (camera.x < localX - offset)
		{
			camera.x = (short)(localX - offset);
		}
		else if (camera.x > localX + offset)
		{
			camera.x = (short)(localX + offset);
		}
		// Horizontal movement follows only once the target leaves a dead zone of plus or minus
		// offset around the centre. Vertical movement always follows exactly.
		camera.y = localY;

		clampCamera();
	}
	
	
	
	
	private void clampCamera()
	{
		//
		//	keep the camera inside the level
		if (camera.y < -16)
		{
			camera.y = -16;
		}
		if (camera.y >  this.worldHeight - Game.m_screenHeight)
		{
			camera.y = (short)(this.worldHeight - Game.m_screenHeight);
		}
		if (camera.x < 0)
		{
			camera.x = (short)(0);
		}
		if (camera.x >  this.worldWidth - Game.m_screenWidth)
		{
			camera.x = (short)(this.worldWidth - Game.m_screenWidth);
		}
	}
	
	
	
	
	public final void setTileState(short id, byte state)
	{
		this.tiles[id].hitCount			=	state;
		this.tiles[id].team				=	state;
		if (state == 1)
		{
			// Shows the sheet's last column. Unlike loadLevel, this does not change the facing
			// value used in draw.
			this.tiles[id].lives		=	(byte)(this.sheets[tiles[id].kind].cols - 1);	//	state 1 shows the last frame
		}
	}
	
	
	
}
