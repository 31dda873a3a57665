/*
 * Describes one way for the user to supply a photo: the label to show, the intent to launch and
 * the request code that will identify the result. The factory builds two choices in a fixed order,
 * first picking an existing image and then taking a new photo with the camera, which saves its
 * picture to the given file URI.
 */
package ru.ralvodex.myugra.entities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.R;

/**
 * Вариант получения изображения: подпись, интент и код запроса.
 */
public final class TakeImageDescriptor {

	public final String text;
	public final Intent intent;
	public final int requestCode;
	
	/**
	 * The label resource is resolved here, so text holds the display text, not the id.
	 */
	public TakeImageDescriptor(Context context, int textRes, Intent intent, int requestCode) {
		this.text = context.getString(textRes);
		this.intent = intent;
		this.requestCode = requestCode;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	public static List<TakeImageDescriptor> createTakeImageDescriptors(Context context, int choosePhotoRequestCode,
			int getPhotoRequestCode, Uri imageFileUri) {
		
		List<TakeImageDescriptor> takeImageDescriptors = new ArrayList<TakeImageDescriptor>();
        Intent pickImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickImageIntent.setType("image/*");
		takeImageDescriptors.add(new TakeImageDescriptor(context, R.string.pick_photo_from_gallery,
				pickImageIntent, choosePhotoRequestCode));
        
        Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT tells the camera app to write the full-size photo to imageFileUri, so the
        // caller reads the file rather than the returned intent data.
        takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		takeImageDescriptors.add(new TakeImageDescriptor(context, R.string.make_photo,
				takeImageIntent, getPhotoRequestCode));
        
		return takeImageDescriptors;
	}
	
}
