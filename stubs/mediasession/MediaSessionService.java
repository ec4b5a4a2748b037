/*
 * Stand-in for Android's media-session system service, which Robolectric lacks: Robolectric shadows,
 * applied to every test run by robolectric.properties. It keeps the live sessions, hands a session's
 * metadata on to its controllers, and carries the controllers' transport controls to the session's
 * callback. Only the members that the app's jobs use are here.
 */
package mediasession;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionService {

    private static final List<MediaSession> mSessions = new ArrayList<>();
    private static final List<MediaController> mControllers = new ArrayList<>();

    // Tokens' hashCode is unstable here, so a session is found by its token's identity
    private static MediaSession sessionOf(MediaSession.Token token) {
        for (MediaSession session : mSessions) {
            if (session.getSessionToken() == token) {
                return session;
            }
        }
        return null;
    }

    @Implements(MediaSession.class)
    public static class Session {

        @RealObject
        private MediaSession mReal;
        private MediaMetadata mMetadata;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, mReal, from(Context.class, context),
                    from(String.class, tag), from(Bundle.class, sessionInfo));
            // A session stays in this list until the Resetter runs, even after release(), whereas
            // the system drops a released session.
            mSessions.add(mReal);
        }

        // The controllers read the new metadata at once; their callbacks hear of it on the main looper
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Android's MediaSession sends metadata to its controllers through the system service;
            // this stub instead sets it straight on the shadows of the controllers registered with
            // the same token.
            mMetadata = metadata;
            Handler handler = new Handler(Looper.getMainLooper());
            for (MediaController controller : mControllers) {
                if (controller.getSessionToken() == mReal.getSessionToken()) {
                    ShadowMediaController shadow = Shadow.extract(controller);
                    shadow.setMetadata(metadata);
                    for (MediaController.Callback callback : shadow.getCallbacks()) {
                        handler.post(() -> callback.onMetadataChanged(metadata));
                    }
                }
            }
        }

        @Resetter
        public static void reset() {
            mSessions.clear();
            mControllers.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        private MediaController mReal;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            mControllers.add(mReal);
            MediaSession session = sessionOf(token);
            if (session != null) {
                setMetadata(((Session) Shadow.extract(session)).mMetadata);
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        @RealObject
        private MediaController.TransportControls mReal;

        // Calls the session's dispatchXxx(caller, args...), which runs its callback on the callback's looper
        private void dispatch(String method, ClassParameter<?>... args) {
            MediaController controller = ReflectionHelpers.getField(mReal, "this$0");
            RemoteUserInfo caller = new RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid());
            ClassParameter<?>[] callArgs = new ClassParameter<?>[args.length + 1];
            callArgs[0] = from(RemoteUserInfo.class, caller);
            System.arraycopy(args, 0, callArgs, 1, args.length);
            ReflectionHelpers.callInstanceMethod(MediaSession.class, sessionOf(controller.getSessionToken()), method, callArgs);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", from(String.class, mediaId), from(Bundle.class, extras));
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch("dispatchCustomAction", from(String.class, action), from(Bundle.class, args));
        }
    }
}
