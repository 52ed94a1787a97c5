/*
 * Checks the text-to-speech calls against the engine Main stores in NativeInterface's static
 * textToSpeech on create, reached through its Robolectric shadow. The engine counts as ready only
 * after its init listener gets SUCCESS, which each test fires itself; before that, checking a
 * language, speaking and stopping all return false. Destroying the activity must shut the engine
 * down and null the static.
 */
package com.ralvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.talbemex.taboo.ah.Main;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Text-to-speech as the game uses it, from the engine Main makes on create. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {

	private ActivityController<Main> controller;
	private ShadowTextToSpeech engine;

	@Before
	public void startMain() {
		// Reset so a ready state left by an earlier test can't carry over.
		ReflectionHelpers.setStaticField(NativeInterface.class, "textToSpeechInitialized", false);
		controller = Robolectric.buildActivity(Main.class).setup();
		TextToSpeech textToSpeech = ReflectionHelpers.getStaticField(NativeInterface.class, "textToSpeech");
		engine = shadowOf(textToSpeech);
		// Only US English is reported as available, so xx-YY is refused.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
	}

	@Test
	public void speaksOnceTheEngineIsReady() {
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// A bare language code is accepted as well as language plus country.
		assertTrue(NativeInterface.isTextToSpeechLanguageAvailable("en"));
		assertTrue(NativeInterface.isTextToSpeechLanguageAvailable("en-US"));
		assertTrue(NativeInterface.textToSpeechSpeak("hello", "en-US", 1f));
		assertEquals("hello", engine.getLastSpokenText());
		// QUEUE_FLUSH means a new phrase replaces anything still queued.
		assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
		// Returns false even with the engine ready and text just spoken.
		assertFalse(NativeInterface.stopTextToSpeech());

		controller.pause().stop().destroy();
		assertTrue(engine.isShutdown());
		assertNull(ReflectionHelpers.getStaticField(NativeInterface.class, "textToSpeech"));
	}

	@Test
	public void refusesBeforeReadyAndForUnavailableLanguages() {
		assertFalse(NativeInterface.isTextToSpeechLanguageAvailable("en-US"));
		assertFalse(NativeInterface.textToSpeechSpeak("hello", "en-US", 1f));
		assertFalse(NativeInterface.stopTextToSpeech());

		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertFalse(NativeInterface.isTextToSpeechLanguageAvailable("xx-YY"));
		assertFalse(NativeInterface.textToSpeechSpeak("hello", "xx-YY", 1f));
		assertNull(engine.getLastSpokenText());
	}
}
