package app.callbacks;

import android.content.Context;
import android.text.Editable;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.database.collection.ImmutableSortedMap;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.core.Transaction;
import com.google.firebase.firestore.util.Listener;
import com.google.firebase.firestore.util.Util;
import com.google.firebase.platforminfo.LibraryVersionComponent;

/**
 * Shared callback implementation; {@code type} selects which body runs where a callback has several.
 */
public final class CallbackDispatcher
        implements OnFailureListener,
        OnCompleteListener,
        androidx.transition.y_2,
        ShapeAppearanceModel.CornerSizeUnaryOperator,
        TextInputLayout.LengthCounter,
        LibraryVersionComponent.VersionExtractor,
        ImmutableSortedMap.Builder.KeyTranslator,
        Continuation,
        Listener,
        OnSuccessListener {
    /**
     * Chooses the branch in the callbacks that have several; methods without a switch ignore it.
     */
    public final int type;

    public CallbackDispatcher(int typ) {
        type = typ;
    }

    @Override
    public void a(androidx.transition.x_2 listener, androidx.transition.z_2 transition, boolean result) {
        // Types 8 to 11 are start, end, cancel and pause; any other type, including unrelated
        // ones, resumes.
        switch(type) {
            case 8: {
                // Only start and end pass the boolean flag; cancel, pause and resume take the
                // transition alone.
                listener.onTransitionStart(transition, result);
                break;
            }
            case 9: {
                listener.onTransitionEnd(transition, result);
                break;
            }
            case 10: {
                listener.onTransitionCancel(transition);
                break;
            }
            case 11: {
                listener.onTransitionPause(transition);
                break;
            }
            default: {
                listener.onTransitionResume(transition);
                break;
            }
        }
    }

    @Override
    public CornerSize apply(CornerSize size) {
        return MaskableFrameLayout.a(size);
    }

    @Override
    public int countLength(Editable editable) {
        return TextInputLayout.b(editable);
    }

    @Override
    public String extract(Object object) {
        Context context = (Context) object;
        // Types 15, 16 and 17 map to three different extractors, and any other type uses the
        // fourth.
        switch(type) {
            case 15: {
                return FirebaseCommonRegistrar.c(context);
            }
            case 16: {
                return FirebaseCommonRegistrar.b(context);
            }
            case 17: {
                return FirebaseCommonRegistrar.d(context);
            }
            default: {
                return FirebaseCommonRegistrar.a(context);
            }
        }
    }

    /**
     * Type 22 and every unlisted type fall through to the default.
     */
    @Override
    public Object then(Task task) throws FirebaseFirestoreException {
        switch(type) {
            case 20: {
                return FirebaseAppCheckTokenProvider.c(task);
            }
            case 21: {
                return FirestoreClient.h(task);
            }
            case 23: {
                return Transaction.b(task);
            }
            default: {
                return Util.e(task);
            }
        }
    }

    @Override
    public void onValue(Object res) {
        FirestoreClient.m((String)res);
    }

    @Override
    public Object translate(Object key) {
        return ImmutableSortedMap.Builder.a(key);
    }

    @Override
    public void onSuccess(Object object) {
        final E1.l_2 call = (E1.l_2) object;
        // Half-closes the call once its setup succeeds, so no more messages can be sent on it.
        call.halfClose();
    }

    @Override
    public void onComplete(Task task) {
        // Only logs; the review flow's outcome is ignored whether it succeeded or failed.
        Log.i("MainActivity", "checkAndCallInAppReview completed");
    }

    @Override
    public void onFailure(Exception e) {
        // Types 2 and unlisted types swallow the error without logging; 4 and 5 repeat the
        // messages of 1 and 0.
        switch(type) {
            case 0: {
                Log.w("LicenseActivity", "activateDevice error", e);
                break;
            }
            case 1: {
                Log.w("LicenseActivity", "activateDeviceByKey error", e);
                break;
            }
            case 2: {
                break;
            }
            case 4: {
                Log.w("LicenseActivity", "activateDeviceByKey error", e);
                break;
            }
            case 5: {
                Log.w("LicenseActivity", "activateDevice error", e);
                break;
            }
            default: {
                break;
            }
        }
    }
}
