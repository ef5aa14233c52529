/*
 * Plays sound effects from the app's assets through one SoundPool. load opens an asset, registers
 * it with the pool and returns an index into this class's lists as the handle; play and stop look
 * that handle up. The sound-id list and the stream-id list always grow together in load and are
 * emptied together in releaseAll, so one index addresses both. releaseAll swaps in a new pool, and
 * every handle issued before it then falls out of range.
 */
package jp.pelbetia;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sound effects from the app's assets on a SoundPool. A handle is the index of a loaded sound in
 * this class's own list, not SoundPool's sound id.
 */
public class YukiSound
{
    private static final int MAX_STREAMS = 8;

    /**
     * Kept so load can open asset descriptors by file name.
     */
    private AssetManager       m_assetManager;
    private SoundPool          m_soundPool;
    private ArrayList<Integer> m_soundIds  = new ArrayList<Integer>();    // ハンドル→サウンドID
    private ArrayList<Integer> m_streamIds = new ArrayList<Integer>();    // ハンドル→再生中のストリームID

    public YukiSound( AssetManager assetManager )
    {
        m_assetManager = assetManager;
        m_soundPool = createSoundPool();
    }

    private static SoundPool createSoundPool()
    {
        // Game usage with sonification content tells the audio system these are short effect
        // sounds rather than music or speech.
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage( AudioAttributes.USAGE_GAME )
            .setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION )
            .build();
        return new SoundPool.Builder().setMaxStreams( MAX_STREAMS ).setAudioAttributes( attributes ).build();
    }

    //--------------------------------------------------------------------------------------------
    // 読み込み
    //    戻り値：ハンドル（アセットが開けない時は -1）
    //--------------------------------------------------------------------------------------------
    public int load( String fileName )
    {
        // Try-with-resources closes the descriptor however the block ends, on a normal return as
        // well as on an IOException.
        try ( AssetFileDescriptor afd = m_assetManager.openFd( fileName ) )
        {
            m_soundIds.add( m_soundPool.load( afd, 1 ) );
            // 0 is the value SoundPool.play returns when it fails, so stop on a handle that was
            // never played passes 0, which matches no stream.
            m_streamIds.add( 0 );
            // Handles count up from 0 in load order: the first successful load returns 0, the
            // second returns 1.
            return m_soundIds.size() - 1;
        }
        catch ( IOException e )
        {
            // Nothing is added to either list on failure, so the next successful load still gets
            // the next free index.
            return -1;
        }
    }

    public void play( int handle, float volume )
    {
        // Rejects -1 from a failed load and any handle issued before the last releaseAll.
        if ( handle < 0 || handle >= m_soundIds.size() )
        {
            return;
        }
        // Same volume left and right, priority 1, loop 0 (play once), rate 1.0 (normal speed).
        // Only the newest stream id per handle is kept, so stop reaches only the latest play of
        // that sound.
        m_streamIds.set( handle, m_soundPool.play( m_soundIds.get( handle ), volume, volume, 1, 0, 1.0f ) );
    }

    public void stop( int handle )
    {
        if ( handle < 0 || handle >= m_streamIds.size() )
        {
            return;
        }
        m_soundPool.stop( m_streamIds.get( handle ) );
        // Cleared so a second stop on the same handle passes 0.
        m_streamIds.set( handle, 0 );
    }

    //--------------------------------------------------------------------------------------------
    // 全解放（以後の読み込みは新しいSoundPoolで行う）
    //--------------------------------------------------------------------------------------------
    public void releaseAll()
    {
        m_soundPool.release();
        // The old pool is released first, then a fresh one is built so that later loads still have
        // a pool to go into.
        m_soundPool = createSoundPool();
        m_soundIds.clear();
        m_streamIds.clear();
    }
}
