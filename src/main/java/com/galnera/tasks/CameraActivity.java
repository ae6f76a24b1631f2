/*
 * Takes a photo for a task through the device's image capture app and saves it as a JPEG in a
 * timestamped file under the public Pictures directory, returning the file name to the caller.
 * onCreate reads the task id and a start flag from the intent, looks for a front camera, creates
 * the target file and, if the flag is set, sends a capture intent pointing at that file.
 * onActivityResult passes a successful capture to a background task that sets the result, decodes
 * the returned data URI into the file and finishes. The file URI survives recreation through the
 * saved instance state, so the same file is used when the capture app returns.
 */
package com.galnera.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class CameraActivity extends Activity 
{
	static final String IMAGE_DIR_NAME = "Pfl_Mobile_Camera";
	  
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	/**
	 * Static, so it is shared by every instance; it is set when the file is created or restored,
	 * and read by the background task for the result.
	 */
	private static String FILE_NAME;
	private static String TAG = "PFL";
	private static String TAGCUR = "Camera: ";
	/**
	 * Stays -1 when no front-facing camera exists, which makes hasCamera() fail.
	 */
	private int cameraId = 0;
	private Context context;
	/**
	 * Opened only in onCreate and used only to be released in onPause or onBackPressed.
	 */
	private Camera camera;
	//use it with image and video capture intent
	private Uri fileUri;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * When false, the file is still created but no capture is launched and the activity stays
	 * open.
	 */
	private boolean startCamera;
	private String taskId;
	//preview image
	private Bitmap bitmap;
	private InputStream stream;
	private File imageDir, imageFile;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Any exit before a later setResult reports cancellation to the caller.
		setResult(RESULT_CANCELED);        
        context = this;
        
        getExtras();
        
        Window window = getWindow(); 
		window.setBackgroundDrawable(new ColorDrawable(0));
		
		// Must run before hasCamera(), which reads cameraId.
		cameraId = findFrontFacingCamera();
		
		if (hasCamera())
		{
			// Released again in onPause, which runs once the capture app covers this activity.
			camera = Camera.open(cameraId);
		}
		
		// After recreation, the saved URI and its file name are reused and no new capture is
		// launched, so the capture app's result still matches the file.
		if (savedInstanceState != null && savedInstanceState.getParcelable("file_uri") != null)
		{
			fileUri = savedInstanceState.getParcelable("file_uri");
			imageFile = new File(fileUri.getPath());
			FILE_NAME = imageFile.getName();
			return;
		}
		// The file exists before capture so the capture app has a path to write into.
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		
		if (fileUri == null)
		{
			// Code 1 sets a storage failure apart from RESULT_CANCELED (0) and RESULT_OK (-1).
			setResult(1);
			
			Toast.makeText(this, "\u041f\u0440\u043e\u0431\u043b\u0435\u043c \u0441 \u0434\u043e\u0441\u0442\u044a\u043f\u0430 \u0434\u043e SD-\u043a\u0430\u0440\u0442\u0430\u0442\u0430", Toast.LENGTH_SHORT).show();
			
			finish();
		}
		else
		{
			if (startCamera){
				Toast.makeText(this, "\u041e\u0442\u0432\u0430\u0440\u044f\u043d\u0435 \u043d\u0430 \u043a\u0430\u043c\u0435\u0440\u0430...", Toast.LENGTH_SHORT).show();
				startCamera(fileUri);
			}
		}
		
		
	}
	
	private void getExtras()
	{
		 Bundle extras =  getIntent().getExtras();
		 // Both extras are required: getExtras() returns null without extras, and a missing
		 // starCamera value fails when unboxed.
		 taskId = (String) extras.getSerializable("TaskId");
		 startCamera = (Boolean) extras.getSerializable("starCamera");
	}

	
	/**
	 * Returns the index of the first front-facing camera, or -1; with a back camera at 0 and a
	 * front camera at 1 it returns 1.
	 */
	private int findFrontFacingCamera()
	{
	    int cameraId = -1;
	    // Search for the front facing camera
	    int numberOfCameras = Camera.getNumberOfCameras();
	    for (int i = 0; i < numberOfCameras; i++) 
	    {
	      Camera.CameraInfo info = new Camera.CameraInfo();
	      Camera.getCameraInfo(i, info);
	      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	      {
	        cameraId = i;
	        Log.d(TAG, "Camera found");
	        break;
	      }
	    }
	    return cameraId;
	  }
	
	/**
	 * Checks the camera feature first, then the front camera, showing a different toast for each
	 * failure.
	 */
	private boolean hasCamera()
	{
		boolean checked = true;
		
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			checked = false;
			Toast.makeText(this, "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e \u043d\u044f\u043c\u0430 \u043d\u0430\u043b\u0438\u0447\u043d\u0430 \u043a\u0430\u043c\u0435\u0440\u0430.", Toast.LENGTH_SHORT).show();
		}
		else if (cameraId < 0)
		{
			checked = false;
			Toast.makeText(this, "\u041b\u0438\u043f\u0441\u0432\u0430 \u043f\u0440\u0435\u0434\u043d\u0430 \u043a\u0430\u043c\u0435\u0440\u0430.", Toast.LENGTH_SHORT).show();
		}
	
		return checked;
	}
	
	private void startCamera(Uri fileUri)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the capture app writes the full image to this file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		    
		startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for any other request code are ignored.
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
		{
	       // Save the captured photo, or close the activity when the capture was cancelled or failed
		   if (resultCode == RESULT_OK)
		   {
			   finalizeImageCapture(data);
		   }
		  else if (resultCode == RESULT_CANCELED)
		  {
			  // User cancelled the image capture
			  setResult(RESULT_CANCELED);
			  
			  Toast.makeText(context, "\u041e\u0442\u043c\u044f\u043d\u0430 \u043d\u0430 \u0441\u043d\u0438\u043c\u043a\u0430!", Toast.LENGTH_SHORT).show();
			  finish();
		  }
		  else
		  {
			  // Other result codes finish with whatever result was last set.
			  Toast.makeText(context, "\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u0435\u043d \u043e\u043f\u0438\u0442 \u0437\u0430 \u0441\u043d\u0438\u043a\u0430!", Toast.LENGTH_SHORT).show();
			  finish();
		  }
		}
	}
	
	private void finalizeImageCapture(final Intent data)
	{
		// Decoding and compressing run off the main thread; finish() in onPostExecute runs only
		// after saving ends.
		new AsyncTask<Void, Void, Void>() 
		{

			@Override
			protected Void doInBackground(Void... params) 
			{
				Intent intent = new Intent();
				// RESULT_OK is set before saving; a failed save replaces it with RESULT_CANCELED,
				// because each setResult call overwrites the previous one.
				intent.putExtra("Path", FILE_NAME);
				setResult(RESULT_OK, intent);		
				saveImageToMemory(data);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				finish();
			}
			
		}.execute();
	}
	
	@Override
	protected void onPause() 
	{
		// Frees the camera so other apps, including the capture app, can open it.
		if(camera != null)
		{
		    camera.release();
		    camera = null;
		}
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() 
	{
		if(camera != null)
		{
		    camera.release();
		    camera = null;
		}
		
		// Finishes without calling super, keeping the result already set.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false shows no options menu.
		return false;
	}
	
	//copy from the temp file
	private void saveImageToMemory(Intent data)
	{
		Log.d(TAG, TAGCUR + "setting capured image preview...");
	    try 
	    {
	    	// The previous preview bitmap is recycled before it is replaced.
	    	if (this.bitmap != null)
	    	{ 
	    		this.bitmap.recycle();
	    	}

	    	// With no returned intent or data URI, nothing is decoded and the file created in
	    	// onCreate is left as it is, but RESULT_OK with the name is still set.
	    	if (data != null && data.getData() != null)
	  	    {	    
	  	    	// The stream is kept in a field so the finally block can close it.
	  	    	stream = getContentResolver().openInputStream(data.getData()); 
	  	    	this.bitmap = BitmapFactory.decodeStream(stream); 
	  	    	// If decodeStream returns null, compress throws inside StoreImage, which is caught
	  	    	// there and sets RESULT_CANCELED.
	  	    	StoreImage(this.context, imageFile, this.bitmap);
	  	    }
	      
	    }
	    catch (FileNotFoundException e) 
	    { 
	    	// A data URI that cannot be opened turns the earlier RESULT_OK into a cancellation.
	    	setResult(RESULT_CANCELED);
	    	Log.e(TAG, TAGCUR + e.toString());
	    }
	    
	    finally
	    {
	    	if (stream != null)
	        {
	    		try 
	    		{
					stream.close();
				} 
	    		catch (IOException e) 
	    		{
					e.printStackTrace();
				}
	        }
	    }
	}
	
	/* transfer image data from memory to permanent storage */
	private void StoreImage(Context mContext, File imageFile, Bitmap bitmap)
	{
	    Log.d(TAG, TAGCUR + "storing image...");
	    FileOutputStream out = null;
	    
	    try 
	    {
	      out = new FileOutputStream(imageFile);
	      // Quality 100 overwrites the file created in onCreate.
	      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	      out.flush();
	      out.close();
	    } 
	    
	    catch (FileNotFoundException e) 
	    {
	    	setResult(RESULT_CANCELED);
	    	 Log.e(TAG, TAGCUR + e.toString());
	    }  
	    
	    catch (Exception e) 
	    {
	    	// Also catches the failure caused by a null bitmap.
	    	setResult(RESULT_CANCELED);
	      Log.e(TAG, TAGCUR + e.toString());
	    }
	    
	    finally
	    {
	    	if (out != null)
	    	{
	    		try 
	    		{
	    			out.close();
	    		} 
	    		catch (IOException e) 
	    		{
	    			Log.e(TAG, TAGCUR + e.toString());
	    		}
	    	}
	    }
	}
	
	/* returns instance of the media file */
	private Uri getOutputMediaFileUri(int type) 
	{
	  File file = getOutputMediaFile(type);
	    
	  // Null when the directory cannot be created or the type is not an image.
	  return file == null ? null : Uri.fromFile(file);
	}
	
	/* create a File for saving the image or video */
	private File getOutputMediaFile(int type)
	{
	    // The directory is Pfl_Mobile_Camera inside the public Pictures directory on external
	    // storage.
	    imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIR_NAME);

	    /* create the storage directory if it does not exist */
	    if (!imageDir.exists()) 
	    {
	      if (!imageDir.mkdirs()) 
	      {
	        Log.d(IMAGE_DIR_NAME, "Oops! Failed create " + IMAGE_DIR_NAME + " directory");
	        return null;
	      }
	    }

	    /* create image file  name */
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

	    if (type == MEDIA_TYPE_IMAGE)
	    {
	    	// The name combines the task id and a yyyyMMdd_HHmmss timestamp, so two captures for
	    	// one task in the same second get the same name.
	    	FILE_NAME = "PFL_IMG_Task_" + taskId + "_" + timeStamp + ".jpg";
	    	imageFile = new File(imageDir.getPath(), File.separator + FILE_NAME);
	    	
	    	if (!imageFile.exists())
			{
				try 
				{
					// A failed create is only printed, and the file is still returned.
					imageFile.createNewFile();
				} 
				
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else 
			{
				// An existing file is replaced by an empty one; if delete fails, the old file is
				// returned unchanged.
				if(imageFile.delete())
				{
					try 
					{
						imageFile.createNewFile();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
	    } 
	    else 
	    {
	    	// MEDIA_TYPE_VIDEO and any other type get no file.
	    	return null;
	    }

	    return imageFile;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // Lets onCreate reuse the same file after recreation.
	  outState.putParcelable("file_uri", fileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // Runs after onCreate, so it sets fileUri again to the value onCreate has already read.
	  fileUri = savedInstanceState.getParcelable("file_uri");
	}
}
