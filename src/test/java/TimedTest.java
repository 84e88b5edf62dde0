import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 计时模式 (mode 3): five maps against the clock, penalties and the ranking. */
public class TimedTest {

	/** A phone whose saved ranking (record 1) holds the given times, in tenths of a second. */
	static Phone withRanking(int[] times) {
		Phone.start();
		int[] record = new int[8];
		record[0] = 1;
		for (int i = 0; i < times.length; i++) {
			record[i + 1] = times[i];
		}
		new LevelStore().saveProgress(record);
		return Phone.restart();
	}

	/** Plays the current map with the keys and waits for the next map, or the end of the run. */
	static void playMap(final Phone phone, final PuzzleCanvas game, int[] keys) {
		final int index = phone.midlet.levelIndex;
		phone.play(game, keys);
		phone.waitFor("the next map", new Phone.Condition() {
			public boolean holds() {
				return phone.midlet.levelIndex > index;
			}
		});
	}

	@Test
	public void fiveMapsInARowWithAPenaltyForAFailedMapRankInOrder() {
		Phone phone = withRanking(new int[] { 100, 99999 });
		PuzzleCanvas game = phone.load(3);
		for (int i = 0; i < 5; i++) {
			assertEquals("one map from each block of twenty", i * 20 + 1,
					(phone.midlet.level[i] - 1) / 20 * 20 + 1);
		}
		assertEquals(phone.midlet.level[0], phone.midlet.mapNumber);
		int failedRows = game.rows - 2;
		playMap(phone, game, MazeTest.WRONG);
		assertEquals(failedRows * 60000L, game.penaltyTime);
		for (int i = 1; i < 5; i++) {
			assertEquals(phone.midlet.level[i], phone.midlet.mapNumber);
			playMap(phone, game, MazeTest.solution(game));
		}
		assertTrue("the ranking shows", phone.current() instanceof HelpCanvas);
		assertEquals(2, ((HelpCanvas) phone.current()).viewMode);
		int[] scores = phone.midlet.scores;
		assertEquals(100, scores[0]);
		assertTrue(scores[1] > failedRows * 600 && scores[1] < 99999);
		assertEquals(99999, scores[2]);
		assertEquals("the ranking is saved in record 1", scores[1], new LevelStore().loadProgress()[2]);
	}

	@Test
	public void aTotalThatDoesNotRankGoesBackToTheMenu() {
		Phone phone = withRanking(new int[] { 1, 2, 3, 4, 5, 6, 7 });
		PuzzleCanvas game = phone.load(3);
		for (int i = 0; i < 5; i++) {
			playMap(phone, game, MazeTest.solution(game));
		}
		assertTrue(phone.current() instanceof MainMenuCanvas);
		assertEquals(7, phone.midlet.scores[6]);
	}
}
