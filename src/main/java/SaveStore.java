/*
 * Keeps the sound and vibration flags in an MIDP RecordStore, each record holding one boolean
 * written by a DataOutputStream. openStore must run first: it opens the store, recreates it when
 * the record count is wrong, and seeds it from the Game flags when it is empty. saveState and
 * loadState then write and read records 1 and 2. All writes share one ByteArrayOutputStream and
 * its DataOutputStream, reset around each record. The two static helpers read classpath resources
 * for other loaders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
	
	private RecordStore		recordStore = null;
	private String			storeName	= "stargatedata";

	//
	//	OUTPUT
	private ByteArrayOutputStream	buffer		= null;
	private DataOutputStream 		output		= null;
	private byte[]					recordBytes	= null;
	
	/**
	 * A successful addRecord sets this to the new record id plus one, so seeding an empty store
	 * leaves it at 3.
	 */
	public int		nextId		= 3;

	public long lastTime	= 0;
	public long time;
	public long startTime	= 0;
	public long endTime		= 0;

	
	
	
	public final void close() 
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			Game.showFailure(e.getMessage());
		}
	} 
	
	
	
	
	public SaveStore() 
	{
		this.buffer = new ByteArrayOutputStream();
		this.output = new DataOutputStream(this.buffer);
	}



	
	//
	//	CREATE 2 initial records (as required)
	public final boolean openStore() 
	{
		Game.m_progressText = "Init Record Store";
		//
		//	setup record store
		try
		{
			this.recordStore = RecordStore.openRecordStore(this.storeName, true);
			int recordCount = recordStore.getNumRecords();
			// A store whose count is anything other than two is deleted and reopened empty, so the
			// seeding below runs and record ids start again at 1.
			if (recordCount > 0)
			{
				if (recordCount != 2)
				{
					if (recordCount != 2)
					{
						recordStore.closeRecordStore();
						recordStore.deleteRecordStore(this.storeName);
						this.recordStore = RecordStore.openRecordStore(this.storeName, true);
						recordCount = recordStore.getNumRecords();
					}
				}
			}
			// The adds run in this order so that sound lands in record 1 and vibration in record
			// 2, the ids that saveState and loadState use.
			if (recordCount == 0)
			{
				//
				//	Create 2 records
				//
				this.addRecord(Game.m_fSoundOn);		//	1 = sound on/off
				this.addRecord(Game.m_fVibrate);	//	2 = vibration on/off
			}
		}
		catch (RecordStoreException e) 
		{
			Game.showFailure(e.getMessage());
			return false;
		}
		Game.m_progressText = "Init Record Store Complete";
		return true;
	}

	public final boolean isReady() 
	{
		boolean result = true;
		
		try
		{
			// Also false when the store was never opened, since that exception is caught here.
			if (recordStore.getNumRecords() != 2)
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			Game.showFailure(e.getMessage());
			result = false;
		}
		
		return result;
	}

	public static boolean isAvailable()
	{
		return true;
	}
	
	
	
	
	
	
	
	private int addRecord(boolean value)
	{
		// Returns the new record id, or -1 if the write fails; if the store already holds nextId
		// records or more, nothing is written, e.g. 3 records with nextId 3 returns 3 and leaves
		// nextId at 4.
		int recordNumber = this.nextId;
		//
		//	records that already exist are only counted
		try
		{
			int recordCount = recordStore.getNumRecords();
			if (recordCount >= this.nextId)
			{
				this.nextId++;
				return recordNumber;
			}
			recordNumber = -1;
			buffer.reset();
			output.writeBoolean(value);
			output.flush();
			recordBytes = buffer.toByteArray();
			recordNumber = recordStore.addRecord(recordBytes, 0, recordBytes.length);
			// The shared buffer is reset before each write too, so bytes left by a failed write are
			// not carried in front of the next one.
			buffer.reset();
			recordBytes = null;
			if (recordNumber > 0)
			{
				this.nextId = recordNumber + 1;
			}
		} 
		catch (RecordStoreException e)
		{
		}
		catch (IOException e)
		{
		}
			
		return recordNumber;
	}
	
	
	
	
	
	
	
	
	/**
	 * Writes the provided flag into the specified record number
	 * 
	 * @param recordNumber		Id of the record in the RecordStore to overwrite
	 * @param value				The flag that will be written
	 * @return					true if the write was successful, false if it was unsuccessful
	 */
	private boolean setRecord(int recordNumber, boolean value)
	{
		//
		//	check record exists
		try
		{
			int recordCount = recordStore.getNumRecords();
			// Ids above the count are refused without writing, e.g. record 2 in a one-record store
			// returns false.
			if (recordCount < recordNumber)
			{
				return false;
			}
			buffer.reset();
			output.writeBoolean(value);
			output.flush();
			recordBytes = buffer.toByteArray();
			recordStore.setRecord(recordNumber, recordBytes, 0, recordBytes.length);
			buffer.reset();
			recordBytes = null;
		}
		catch (RecordStoreException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
		
		return true;
	} 
	
	
	
	
	private boolean readFlag(int recordNumber)
	{
		boolean value;
		try
		{
			// getRecord fills this array in place after the stream wraps it, so the first record
			// byte is read as the flag; any failure, including a record longer than six bytes,
			// yields false.
			byte[] buffer 				= new byte[6];
			ByteArrayInputStream bais 	= new ByteArrayInputStream(buffer);
			DataInputStream dis 		= new DataInputStream(bais);
			recordStore.getRecord(recordNumber, buffer, 0);
			value = dis.readBoolean();
		}
		catch (Exception e)
		{
			value = false;
		}
		return value;
		
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Results are ignored, so a failed write silently keeps the old stored value.
	 */
	public final void saveState()
	{
		this.setRecord(1, Game.m_fSoundOn);
		this.setRecord(2, Game.m_fVibrate);
	}




	public final void loadState() 
	{
		// A missing or unreadable record turns that flag off.
		Game.m_fSoundOn		= this.readFlag(1);
		Game.m_fVibrate	= this.readFlag(2);
	}

	
	
	
	
	public static byte[] readResource(String filename) 
	{
		// The full 32767-byte array is always returned, and bytes past a shorter resource stay
		// zero; a missing resource leaves a null stream whose read fails, giving null.
		byte[] b = new byte[32767];
		DataInputStream dis = null;
		try 
		{
			dis = new DataInputStream(new Object().getClass().getResourceAsStream(filename));
			dis.readFully(b);
			
			return b;
		} 
		catch (EOFException eof) 
		{
			//	resource shorter than the buffer
			return b;
		} 
		catch (Exception e) 
		{
			return null;
		}
		finally
		{
			try { dis.close(); } catch (Exception e) { }
		}
	}

	
	
	
	
	public static InputStream openResource(String filename) 
	{
		try 
		{
			// The caller must close the returned stream, which is null when the resource is
			// absent.
			return new Object().getClass().getResourceAsStream(filename);
		} 
		catch (Exception e) 
		{
			return null;
		}
	}


}
