import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into a grid of equal frames, cols by rows.
 */
public final class TileSheet
{
	public byte			cols 			= (byte)1;
	public byte			rows 			= (byte)1;
	
	public short		frameWidth;
	public short		frameHeight;
	public Image		image 			= null;

	public final void release()
	{
		this.image = null;
	}
	
	
	//
	//	loadFrames - loads the image and splits it into the given grid of columns and rows
	public final boolean loadFrames(String path, int columns, int rows)
	{
		if (this.image != null)
		{
			this.image = null;
			System.gc();
		}
		
		try
		{
			//
			// Load sprite
			byte[] byteImage = SaveStore.readResource(path);
			// readResource always returns a padded 32767-byte array, so this branch is taken
			// whenever the resource opens. The decoder is handed the whole padded length.
			if (byteImage != null && byteImage.length > 0)
			{
				// Reads the resource a second time instead of reusing byteImage.
				this.image = Image.createImage(SaveStore.readResource(path), 0, byteImage.length);
			}
			else
			{
				this.image = Image.createImage(path);
				
			}
		}
		catch (IOException e)
		{
			Game.showFailure("Failed to load image: " + path + " : " + e.getMessage());
			return false;
		}

   		// Runs only after a successful load. Columns or rows above 127 wrap negative when cast to
   		// byte.
   		this.setGrid((byte)columns, (byte)rows);
   		
   		return true;
	}

	
	
	//
	//	loadImage - loads the image as a single row of frames
	public final boolean loadImage(String path)
	{
		if (this.image != null)
		{
			this.image = null;
			System.gc();
		}
		
		try
		{
			//
			// Load sprite
			byte[] byteImage = SaveStore.readResource(path);
			if (byteImage != null && byteImage.length > 0)
			{
				this.image = Image.createImage(SaveStore.readResource(path), 0, byteImage.length);	
			}
			else
			{
				this.image = Image.createImage(path);
				
			}
		}
		catch (IOException e)
		{				
			Game.showFailure("Failed to load image: " + path + " : " + e.getMessage());
			return false;
		}

   		//
   		//	images wider than 255px are split into frames 32 wide
		if (this.image.getWidth() > 255)
		{
			this.frameWidth = 32;
		}
		else
		{
			this.frameWidth = (short)this.image.getWidth();
		}
		
		this.cols   		= (byte)(this.image.getWidth() / frameWidth);
		this.frameHeight	= (short)this.image.getHeight(); 
   		
   		return true;
	}

	
	
	
	public final void setGrid(byte columns, byte rows)
	{
		//
		//	ensure image has loaded
		if (this.image == null)
		{
			return;
		}
		
		//
		//	static params
		this.cols 			= columns;
		this.rows 			= rows;
		
		//
		//	dynamic params
		this.frameWidth 	= (short)(this.image.getWidth() / this.cols);
		this.frameHeight	= (short)(this.image.getHeight() / this.rows);
	}
	
	
	
	
	public final boolean drawFrame(Graphics graphics, int left, int top, int column, int row, boolean center)
	{
		// temp variables
		int x 	= left;
		int y 	= top;
		//
		//	center frame horizontally and anchor it at its bottom
		if (center)
		{
			x = (left - (this.frameWidth / 2));
			y = (top - this.frameHeight);
		}
		
		//
		//	clip to the frame area
		graphics.setClip(x,y, this.frameWidth, this.frameHeight);
		
		// shift the image so the wanted frame falls inside the clip
		int xOffSet = (-1 * (column * this.frameWidth) + x);
		int yOffSet = (-1 * (row * this.frameHeight) + y);

		//	Draw Tile
		graphics.drawImage(this.image, xOffSet, yOffSet, Graphics.TOP | Graphics.LEFT);
		
		return true;
	}


	
	
	
	// Draws the bitmap.
	public final boolean drawImage(Graphics graphics, int left, int top)
	
	{
		// draw the bitmap
		graphics.drawImage(this.image, left, top, Graphics.TOP | Graphics.LEFT);
		
		return true;
	}
	
	
	
	
	
	
}
