package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.DecodingErrorEvent;
import com.welmevan.imageconversion.event.DecodingErrorListener;
import com.welmevan.imageconversion.event.DecodingEvent;
import com.welmevan.imageconversion.event.DecodingListener;
import com.welmevan.imageconversion.event.FetchArgumentsEvent;
import com.welmevan.imageconversion.event.FetchArgumentsListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Decodes basic PCX files, either 8 bit with a trailing 256 colour palette
 * or with separate red, green and blue planes per scanline.
 */
public class PCXDecoder extends FunctionBean
{

  protected transient Vector aDecodingErrorListener;


  protected void fireActionErrorCalled(ActionErrorEvent e)
  {
      if(aActionErrorListener==null) return;

      // A copy, so that a listener can remove itself while it is called
      Vector listeners = (Vector) aActionErrorListener.clone();
      int size = listeners.size();
      ActionErrorListener l = null;
      for (int i = 0; i < size; i++) {
          l = (ActionErrorListener)listeners.elementAt(i);
          if (l!=null) l.actionErrorCalled( e );
      }
  }

  protected transient java.awt.event.ActionListener aActionListener;
  protected void fireActionPerformed(java.awt.event.ActionEvent e)  {
  	if (aActionListener == null) return;
  	aActionListener.actionPerformed(e);
  }



  protected void fireFetchArgumentscalled(FetchArgumentsEvent e)
  {
      if(aFetchArgumentsListener==null) return;

      int size = aFetchArgumentsListener.size();
      FetchArgumentsListener l = null;
      for (int i = 0; i < size; i++) {
          l = (FetchArgumentsListener)aFetchArgumentsListener.elementAt(i);
          if (l!=null) l.fetchArgumentscalled( e );
      }
  }



  protected void fireTriggerNextActioncalled(TriggerNextActionEvent e)
  {
      if(aTriggerNextActionListener==null) return;

      int size = aTriggerNextActionListener.size();
      TriggerNextActionListener l = null;
      for (int i = 0; i < size; i++) {
          l = (TriggerNextActionListener)aTriggerNextActionListener.elementAt(i);
          if (l!=null) l.triggerNextActioncalled( e );
      }
  }

  protected void fireInputFileError(DecodingErrorEvent e)
  {
      if(aDecodingErrorListener==null) return;

      int size = aDecodingErrorListener.size();
      DecodingErrorListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
          if (l!=null) l.inputFileError( e );
      }
  }

  protected void fireInvalidFileFormat(DecodingErrorEvent e)
  {
      if(aDecodingErrorListener==null) return;

      int size = aDecodingErrorListener.size();
      DecodingErrorListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
          if (l!=null) l.invalidFileFormat( e );
      }
  }

  protected void fireInvalidFilename(DecodingErrorEvent e)
  {
      if(aDecodingErrorListener==null) return;

      int size = aDecodingErrorListener.size();
      DecodingErrorListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
          if (l!=null) l.invalidFilename( e );
      }
  }

  protected void fireDecodingErrorCalled(DecodingErrorEvent e)
  {
      if(aDecodingErrorListener==null) return;

      int size = aDecodingErrorListener.size();
      DecodingErrorListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
          if (l!=null) l.decodingErrorCalled( e );
      }
  }

  private String fieldInfoString = new String();

  protected transient Vector aDecodingListener;


  protected void fireDecodingStarted(DecodingEvent e)
  {
      if(aDecodingListener==null) return;

      int size = aDecodingListener.size();
      DecodingListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingListener)aDecodingListener.elementAt(i);
          if (l!=null) l.decodingStarted( e );
      }
  }

  protected void fireDecodingOver(DecodingEvent e)
  {
      if(aDecodingListener==null) return;

      int size = aDecodingListener.size();
      DecodingListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingListener)aDecodingListener.elementAt(i);
          if (l!=null) l.decodingOver( e );
      }
  }

  protected void fireDecodingCalled(DecodingEvent e)
  {
      if(aDecodingListener==null) return;

      int size = aDecodingListener.size();
      DecodingListener l = null;
      for (int i = 0; i < size; i++) {
          l = (DecodingListener)aDecodingListener.elementAt(i);
          if (l!=null) l.decodingCalled( e );
      }
  }

  protected transient java.awt.event.FocusListener aFocusListener;
  protected void fireFocusGained(java.awt.event.FocusEvent e)  {
  	if (aFocusListener == null) return;
  	aFocusListener.focusGained(e);
  }
  
  protected void fireFocusLost(java.awt.event.FocusEvent e)  {
  	if (aFocusListener == null) return;
  	aFocusListener.focusLost(e);
  }



/** Constructor PCXDecoder
  */
  public PCXDecoder()
  {

  }

  /**
  * adds a listener for the "action" event
  */
  public void addActionListener(java.awt.event.ActionListener l)  {
  	aActionListener = java.awt.AWTEventMulticaster.add(aActionListener, l);
  }
  
  /**
  * removes a listener for the "action" event
  */
  public void removeActionListener(java.awt.event.ActionListener l) {
  	aActionListener = java.awt.AWTEventMulticaster.remove(aActionListener, l);
  }

 /**
  * adds a listener for the "decodingError" event
  */
  public void addDecodingErrorListener( DecodingErrorListener al )
  {
      if(aDecodingErrorListener==null)
          aDecodingErrorListener = new Vector();
      aDecodingErrorListener.addElement( al );
  }

 /**
  * removes a listener for the "decodingError" event
  */
  public void removeDecodingErrorListener( DecodingErrorListener al )
  {
     if(aDecodingErrorListener!=null)
          aDecodingErrorListener.removeElement( al );
  }

 /**
  * adds a listener for the "decoding" event
  */
  public void addDecodingListener( DecodingListener al )
  {
      if(aDecodingListener==null)
          aDecodingListener = new Vector();
      aDecodingListener.addElement( al );
  }

 /**
  * removes a listener for the "decoding" event
  */
  public void removeDecodingListener( DecodingListener al )
  {
     if(aDecodingListener!=null)
          aDecodingListener.removeElement( al );
  }

  /**
  * adds a listener for the "focus" event
  */
  public void addFocusListener(java.awt.event.FocusListener l)  {
  	aFocusListener = java.awt.AWTEventMulticaster.add(aFocusListener, l);
  }
  
  /**
  * removes a listener for the "focus" event
  */
  public void removeFocusListener(java.awt.event.FocusListener l) {
  	aFocusListener = java.awt.AWTEventMulticaster.remove(aFocusListener, l);
  }



  private String fieldFilename = new String();
  private Image fieldResult;
  private transient FileInputStream fis;
  private int width;
  private int height;
  private transient Image oldResult;
  private static final boolean DEBUG = false;
  
/**
 * Returns the description string.
 */
  public String getInfoString()
  {
     return fieldInfoString;
  }

/**
 * Sets the name of the PCX file to decode; names not ending in ".pcx" are ignored.
 * @param filename The file name.
 */
  public void setFilename(String filename)
  {
      String oldValue = this.fieldFilename;

      if (filename !=null && !filename.trim().toLowerCase().endsWith(".pcx"))
      {
          return;
      }

      this.fieldFilename = filename;
      firePropertyChange("filename", oldValue, filename);
      this.fieldInfoString = this.fieldFilename;
      if (getAutoAction())
      {
           triggerAction();
      }

 }

/**
  * Returns the decoded image.
  */
  public Image getImage()
  {
	return this.fieldResult;
  }
  
/**
  * Checks whether the bean is configured well enough to start the action.
  *@return an error for a null filename, which names no file to open; null otherwise.
  */
  protected ActionErrorEvent preCondition()
  {
    if (fieldFilename == null)
      return new DecodingErrorEvent(this, 4, new FileNotFoundException("No file name is set"));
    return null;
  }

/**
  * Called after the action; does nothing here.
  */
  protected void postCondition()
  {
  }


/**
  * Decodes the file set by setFilename into the result image.
  */
  protected ActionErrorEvent computeFunction() 
  	{
		
        PCXInfo PInfo = new PCXInfo();

		int size = 0;
        try
		{
        	fireDecodingStarted(new DecodingEvent(this));
		    fis = new FileInputStream(fieldFilename);
		    
		    /*
		   	* Copy the HDR Bytes
		   	*/
			PInfo.manufacturer = (byte)fis.read();
		   	PInfo.versInf      = (byte)fis.read();
		   	PInfo.encSh        = (byte)fis.read();
		   	PInfo.DpP          = (byte)fis.read();

		   	/*
		   	* Window parameters (little endian words)
		   	*/
		      PInfo.leftM          =  (short)(fis.read() | (fis.read()<<8));
		      PInfo.upperM         =  (short)(fis.read() | (fis.read()<<8));
		      PInfo.rightM         =  (short)(fis.read() | (fis.read()<<8)); 
		      PInfo.lowerM         =  (short)(fis.read() | (fis.read()<<8));
		      PInfo.HRes           =  (short)(fis.read() | (fis.read()<<8));
		      PInfo.VRes           =  (short)(fis.read() | (fis.read()<<8));	
			  fis.skip(49);      
			
		    /*
			* Other parameter
			*/
			PInfo.NCP          =  (byte)fis.read();  
		    PInfo.NBS          =  (short)(fis.read() | (fis.read()<<8));  
		    PInfo.palette      =  (short)(fis.read() | (fis.read()<<8));  
		    PInfo.HScreenS     =  (short)(fis.read() | (fis.read()<<8)); 
		    PInfo.VScreenS     =  (short)(fis.read() | (fis.read()<<8)); 
		      fis.skip(54);
			
		   	/*
		   	* Allocate some memory for the image data. Each scanline holds NBS bytes a plane, which
		   	* can be more than the width.
		   	*/
		   	
			int nbpxl = (PInfo.NCP*PInfo.NBS*(PInfo.lowerM - PInfo.upperM+1));
			int[] image_data = new int[ nbpxl + 100];
	
		   	int counter = 0;
		   	int tmpcnt = 0;
			int k;
			boolean havePalPCX = false;	
		    int runcount = 1;
		    if(PInfo.DpP == 8)
		   		size = 1000;
		   	for(k = 0;k<nbpxl;k++)
		   		image_data[k] = 0;
		   		
		   	/*
		   	* Read PCX data, decode and put it in an integer[]
		   	*/
		   	int[] tmp = new int[nbpxl + size];
		   	byte[] buf = new byte[nbpxl*2 + size];
		   	byte[][] palpcx = new byte[256][3];
		   	int read_bytes = fis.read(buf);
			// 8 bit files keep a 256 colour palette after a 12 marker at the end
			if( PInfo.DpP == 8 )
			{
				if( read_bytes > 769 && buf[read_bytes-769] == 12 )
				{
					 havePalPCX = true;
					 counter = read_bytes - 768;
			   		 for(int i=0;i<256;i++)
			   		 {
			   		 	palpcx[i][0] = buf[counter++];
			   		 	palpcx[i][1] = buf[counter++];
			   		 	palpcx[i][2] = buf[counter++];
			   		 }
	  			}
		 	}
		 	counter = 0;
			
			if( havePalPCX )
		   		read_bytes -= 769;
			// Run length decoding: a byte with both top bits set holds the repeat count of the next byte
			while(counter < read_bytes)
		   	{
		   		runcount = 1; 
		   		if(
		   			( ((buf[counter]+256)&0xC0) == 0xC0 ) && (buf[counter] < 0) || 	
		   			( ((buf[counter]+0)&0xC0) == 0xC0 ) && (buf[counter] >= 0)				
		   		)
		   		{
		   			
		  			if( buf[counter] < 0 )
						runcount = (buf[counter] + 256)&0x3f;
		            else
		               	runcount = buf[counter]&0x3f;

		            counter++;
		   	    }
		
		   		for(int i =0; i < runcount; i++)
		        {
		   			if(buf[counter] < 0)
		   				tmp[tmpcnt++] = (buf[counter] + 256);
		   			else
		   				tmp[tmpcnt++] = buf[counter];
		   	          			
		   		}
		   		counter++;
		   	}
			
		    int imgcnt = 0;
			counter =0;
	
			/*
			* Process the decoded PCX data, depending on the bitmap depth
			*/
			int cReadCount = 0;
			
			while( counter < nbpxl )
			{
				cReadCount++;
				if( havePalPCX )
				{
					// The bytes past the width at the end of a scanline are padding, not pixels
					if( counter % PInfo.NBS < PInfo.rightM - PInfo.leftM+1 )
					image_data[imgcnt++] = (255 << 24) | (  (palpcx[tmp[cReadCount-1]][0]<<16) & (255<<16) )   
											| (  (palpcx[tmp[cReadCount-1]][1]<<8) & (255<<8) )  
											 | (palpcx[tmp[cReadCount-1]][2] & 255);  
					counter++;
				}	
				else
				{
					   // Each scanline holds a red, a green and a blue plane of NBS bytes
					   for(int i = 0; i < PInfo.NBS; i++)
				       {
			
				         	image_data[imgcnt++] = (0xFF000000 | (tmp[counter]<<16)) & 0xFFFF0000;
				            counter++;
			       	        
				       }
					   imgcnt = imgcnt - PInfo.NBS;
					   
					   for(int k1 = 0; k1 < PInfo.NBS; k1++)
					   {
					  
					         image_data[imgcnt++] |= (tmp[counter]<<8) & 0x0000FF00;
					         counter++;
				       	    
				       }

					   imgcnt = imgcnt - PInfo.NBS;
					   
				       for(int l1 = 0; l1 < PInfo.NBS; l1++)
				       {
					   
							image_data[imgcnt++] |= tmp[counter] & 0x000000FF;
							counter++;
						}
					   // Padding past the width went to the first pixels of the next row, which
					   // that row overwrites
					   imgcnt = imgcnt - (PInfo.NBS - (PInfo.rightM - PInfo.leftM+1));
				}	
			}
			
			/*
			* The data is now decoded and can be put in the work surface
			*/
			
			fieldResult = new java.awt.Canvas().createImage(new java.awt.image.MemoryImageSource(PInfo.rightM-PInfo.leftM+1, PInfo.lowerM -PInfo.upperM+1, image_data, 0, PInfo.rightM-PInfo.leftM+1));
			oldResult = fieldResult;
			fis.close();			
    		fireDecodingOver(new DecodingEvent(this));
    	} 		
		catch(FileNotFoundException ex)
    	{
    		return new DecodingErrorEvent(this, 4, ex);
		}

		catch(IOException e)
    	{
    		return new DecodingErrorEvent(this, 2, e);
		}
		finally
		{
			// Also closes the file when decoding failed
			closeQuietly(fis);
		}

		return null;
  } 

	public Image read()    
	{
        PCXInfo PInfo = new PCXInfo();
		int[] image_data = null;
		java.io.InputStream io = null;
        try
		{
		    io =new java.io.FileInputStream(fieldFilename);
       		/*
		   	* Copy the HDR Bytes
		   	*/
			PInfo.manufacturer = (byte)io.read();
		   	PInfo.versInf      = (byte)io.read();
		   	PInfo.encSh        = (byte)io.read();
		   	PInfo.DpP          = (byte)io.read();

		   	/*
		   	* Window parameters (little endian words)
		   	*/
		      PInfo.leftM          =  (short)(io.read() | (io.read()<<8));
		      PInfo.upperM         =  (short)(io.read() | (io.read()<<8));
		      PInfo.rightM         =  (short)(io.read() | (io.read()<<8)); 
		      PInfo.lowerM         =  (short)(io.read() | (io.read()<<8));
		      PInfo.HRes           =  (short)(io.read() | (io.read()<<8));
		      PInfo.VRes           =  (short)(io.read() | (io.read()<<8));	
			  io.skip(49);      
			
		    /*
			* Other parameter
			*/
			PInfo.NCP          =  (byte)io.read();  
		    PInfo.NBS          =  (short)(io.read() | (io.read()<<8));  
		    PInfo.palette      =  (short)(io.read() | (io.read()<<8));  
		    PInfo.HScreenS     =  (short)(io.read() | (io.read()<<8)); 
		    PInfo.VScreenS     =  (short)(io.read() | (io.read()<<8)); 
		      io.skip(54);
			
		   	/*
		   	* Allocate some memory for the image data. Each scanline holds NBS bytes a plane, which
		   	* can be more than the width.
		   	*/
			int nbpxl = (PInfo.NCP*PInfo.NBS*(PInfo.lowerM - PInfo.upperM+1));
			image_data = new int[ nbpxl + 100];
	
		   	int counter = 0;
		   	int tmpcnt = 0;
			int k;
			boolean havePalPCX = false;	
		    int runcount = 1;
		    int size = 0;			
		    if(PInfo.DpP == 8)
		   		size = 1000;
		   	for(k = 0;k<nbpxl;k++)
		   		image_data[k] = 0;;
		   		
		   	/*
		   	* Read PCX data, decode and put it in an integer[]
		   	*/
		   	int[] tmp = new int[nbpxl + size];
		   	byte[] buf = new byte[nbpxl*2 + size];
		   	byte[][] palpcx = new byte[256][3];
		   	int read_bytes = io.read(buf);
			
			// 8 bit files keep a 256 colour palette after a 12 marker at the end
			if( PInfo.DpP == 8 )
			{
				if( read_bytes > 769 && buf[read_bytes-769] == 12 )
				{
					 havePalPCX = true;
					 counter = read_bytes - 768;
			   		 for(int i=0;i<256;i++)
			   		 {
			   		 	palpcx[i][0] = buf[counter++];
			   		 	palpcx[i][1] = buf[counter++];
			   		 	palpcx[i][2] = buf[counter++];
			   		 }
	  			}
		 	}
		 	counter = 0;
			
			if( havePalPCX )
		   		read_bytes -= 769;
			// Run length decoding: a byte with both top bits set holds the repeat count of the next byte
			while(counter < read_bytes)
		   	{
		   		runcount = 1; 
		   		if(
		   			( ((buf[counter]+256)&0xC0) == 0xC0 ) && (buf[counter] < 0) || 	
		   			( ((buf[counter]+0)&0xC0) == 0xC0 ) && (buf[counter] >= 0)				
		   		)
		   		{
		   			
		  			if( buf[counter] < 0 )
						runcount = (buf[counter] + 256)&0x3f;
		            else
		               	runcount = buf[counter]&0x3f;

		            counter++;
		   	    }
		
		   		for(int i =0; i < runcount; i++)
		        {
		   			if(buf[counter] < 0)
		   				tmp[tmpcnt++] = (buf[counter] + 256);
		   			else
		   				tmp[tmpcnt++] = buf[counter];
		   	          			
		   		}
		   		counter++;
		   	}
			
		    int imgcnt = 0;
			counter =0;
	
			/*
			* Process the decoded PCX data, depending on the bitmap depth
			*/
			int cReadCount = 0;
			
			while( counter < nbpxl )
			{
				cReadCount++;
				if( havePalPCX )
				{
					// The bytes past the width at the end of a scanline are padding, not pixels
					if( counter % PInfo.NBS < PInfo.rightM - PInfo.leftM+1 )
					image_data[imgcnt++] = (255 << 24) | (  (palpcx[tmp[cReadCount-1]][0]<<16) & (255<<16) )   
											| (  (palpcx[tmp[cReadCount-1]][1]<<8) & (255<<8) )  
											 | (palpcx[tmp[cReadCount-1]][2] & 255);  
					counter++;
				}	
				else
				{
					   // Each scanline holds a red, a green and a blue plane of NBS bytes
					   for(int i = 0; i < PInfo.NBS; i++)
				       {
			
				         	image_data[imgcnt++] = (0xFF000000 | (tmp[counter]<<16)) & 0xFFFF0000;
				            counter++;
			       	        
				       }
					   imgcnt = imgcnt - PInfo.NBS;
					   
					   for(int k1 = 0; k1 < PInfo.NBS; k1++)
					   {
					  
					         image_data[imgcnt++] |= (tmp[counter]<<8) & 0x0000FF00;
					         counter++;
				       	    
				       }

					   imgcnt = imgcnt - PInfo.NBS;
					   
				       for(int l1 = 0; l1 < PInfo.NBS; l1++)
				       {
					   
							image_data[imgcnt++] |= tmp[counter] & 0x000000FF;
							counter++;
						}
					   // Padding past the width went to the first pixels of the next row, which
					   // that row overwrites
					   imgcnt = imgcnt - (PInfo.NBS - (PInfo.rightM - PInfo.leftM+1));
				}	
			}
			io.close();
    	} 
		catch( Exception ex )
		{
			// A file that cannot be opened or decoded gives no image
			return null;
		}
		finally
		{
			closeQuietly(io);
		}
		
	/*
	* The data is now decoded and can be put in the work surface
	*/
	return new java.awt.Canvas().createImage(new MemoryImageSource(PInfo.rightM-PInfo.leftM+1, PInfo.lowerM -PInfo.upperM+1, image_data, 0, PInfo.rightM-PInfo.leftM+1));
	}    
}
