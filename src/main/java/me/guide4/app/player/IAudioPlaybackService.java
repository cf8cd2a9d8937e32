/*
 * Binder protocol for the playback service. Stub is the receiving side: onTransact picks a method
 * by transaction code, checks the interface token, reads the arguments from the data parcel in a
 * fixed order, calls the method and writes the result into the reply. Callers must use the same
 * codes, token and argument order. The interface methods below are what AudioPlaybackService's
 * binder implements.
 */
package me.guide4.app.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import me.guide4.app.model.AudioTrack;

public interface IAudioPlaybackService extends IInterface {
    public static abstract class Stub extends Binder implements
            IAudioPlaybackService {
        /**
         * Codes run 1 to 12, from the value of IBinder.FIRST_CALL_TRANSACTION upward; each sender
         * must pass the same number for the same method.
         */
        static final int TRANSACTION_enqueueTrack = 1;
        static final int TRANSACTION_enqueueAndPlayTrack = 2;
        static final int TRANSACTION_playFromPlaylist = 3;
        static final int TRANSACTION_togglePlayback = 4;
        static final int TRANSACTION_getPlaylist = 5;
        static final int TRANSACTION_getCurrentTrack = 6;
        static final int TRANSACTION_getCurrentPosition = 7;
        static final int TRANSACTION_isPlaying = 8;
        static final int TRANSACTION_seekTo = 9;
        static final int TRANSACTION_pause = 10;
        static final int TRANSACTION_play = 11;
        static final int TRANSACTION_stopAndClear = 12;

        public Stub() {
            // Registers this object under the descriptor, so a query for that descriptor within
            // the process returns the Stub itself.
            attachInterface(this, "me.guide4.app.player.IAudioPlaybackService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            int _arg0;
            String _arg1;
            String _arg2;
            switch (code) {
                // Answers the system's interface query with the descriptor, which is the same
                // string enforceInterface checks.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("me.guide4.app.player.IAudioPlaybackService");
                    return true;
                }
                case TRANSACTION_enqueueTrack: {
                    // enforceInterface reads the caller's token and throws SecurityException on a
                    // mismatch. The int and two strings are then read in the order the caller
                    // wrote them: gid, POI id, media id.
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    _arg0 = data.readInt();
                    _arg1 = data.readString();
                    _arg2 = data.readString();
                    this.enqueueTrack(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enqueueAndPlayTrack: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    _arg0 = data.readInt();
                    _arg1 = data.readString();
                    _arg2 = data.readString();
                    this.enqueueAndPlayTrack(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playFromPlaylist: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    int _arg = data.readInt();
                    this.playFromPlaylist(_arg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_togglePlayback: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    this.togglePlayback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlaylist: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    List<AudioTrack> _result = this.getPlaylist();
                    reply.writeNoException();
                    // writeTypedList writes the count and then each track's writeToParcel; a null
                    // list is written as a count of -1.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getCurrentTrack: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    AudioTrack _result = this.getCurrentTrack();
                    reply.writeNoException();
                    // A 1 or 0 marker comes before the track, so the reader knows whether an
                    // AudioTrack follows or the result is null.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    int _result = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    // Parcel has no boolean field here, so true travels as 1 and false as 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    int _arg = data.readInt();
                    this.seekTo(_arg);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    this.play();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopAndClear: {
                    data.enforceInterface("me.guide4.app.player.IAudioPlaybackService");
                    this.stopAndClear();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which reports them as not handled.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void pause() throws RemoteException;

    void playFromPlaylist(int position) throws RemoteException;

    void seekTo(int progress) throws RemoteException;

    void stopAndClear() throws RemoteException;

    void play() throws RemoteException;

    AudioTrack getCurrentTrack() throws RemoteException;

    /**
     * Arguments are the guide id, POI id and media id, the same values as the "enqueue" intent
     * extras.
     */
    void enqueueTrack(final int gid, final String poiId, final String mediaId)
            throws RemoteException;

    void enqueueAndPlayTrack(final int gid, final String poiId, final String mediaId)
            throws RemoteException;

    boolean isPlaying() throws RemoteException;

    List<AudioTrack> getPlaylist() throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    void togglePlayback() throws RemoteException;

}
