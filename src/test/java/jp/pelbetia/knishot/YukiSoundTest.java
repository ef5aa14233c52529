/*
 * Checks the sound code behind mainActivity's YukiSound_ calls (loading wav assets, playing at a
 * volume, stopping and releasing) by reading what Robolectric's ShadowSoundPool recorded.
 * playbacks reaches the pool through mainActivity's static m_yukiSound field and then its
 * m_soundPool field. It reads both afresh on every call, so after releaseAll it sees whatever pool
 * is current.
 */
package jp.pelbetia.knishot;

import static jp.pelbetia.knishot.Engine.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YukiSoundTest {
	private static List<ShadowSoundPool.Playback> playbacks(mainActivity activity) {
		Object yukiSound = ReflectionHelpers.getStaticField(mainActivity.class, "m_yukiSound");
		SoundPool pool = ReflectionHelpers.getField(yukiSound, "m_soundPool");
		ShadowSoundPool shadow = Shadow.extract(pool);
		// playedSounds is read by reflection and holds one Playback for each play call, in call
		// order.
		return ReflectionHelpers.getField(shadow, "playedSounds");
	}

	@Test
	public void assetSoundsLoadPlayStopAndReleaseAndAMissingFileGivesNoHandle() throws Exception {
		mainActivity activity = Engine.launch().get();
		int a = (int) call(activity, "YukiSound_load", "se_a.wav");
		int b = (int) call(activity, "YukiSound_load", "se_b.wav");
		assertTrue(a >= 0 && b >= 0);
		assertNotEquals(a, b);
		call(activity, "YukiSound_play", a, 0.25f);
		call(activity, "YukiSound_play", b, 0.75f);
		call(activity, "YukiSound_stop", a);
		call(activity, "YukiSound_stop", b);
		List<ShadowSoundPool.Playback> played = playbacks(activity);
		assertEquals(2, played.size());
		// A single volume argument of 0.25 reaches both the left and the right channel.
		assertEquals(0.25f, played.get(0).leftVolume, 0f);
		assertEquals(0.25f, played.get(0).rightVolume, 0f);
		assertEquals(0.75f, played.get(1).leftVolume, 0f);

		// A missing asset gives -1, and playing that handle must not throw.
		assertEquals(-1, call(activity, "YukiSound_load", "no_such.wav"));
		call(activity, "YukiSound_play", -1, 1f);

		call(activity, "YukiSound_releaseAll");
		call(activity, "YukiSound_play", a, 1f);
		// The list is empty even of the two plays before the release, so releaseAll leaves no
		// recorded playback behind, and a play of an old handle adds none.
		assertTrue(playbacks(activity).isEmpty());
		assertTrue((int) call(activity, "YukiSound_load", "se_a.wav") >= 0);
	}
}
