/*
 * STAND-IN for pl.aprilapps.easyphotopicker (EasyImage), which Maven Central does not serve: the
 * callbacks of EasyImage.handleActivityResult. Replaces the library; compiled with the app.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback {

    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);

    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
