parcelable android.content.res.AssetFileDescriptor;
parcelable android.graphics.Bitmap;
parcelable android.os.Bundle;
parcelable android.os.ParcelFileDescriptor;
parcelable android.os.ResultReceiver;
parcelable android.view.Surface;
