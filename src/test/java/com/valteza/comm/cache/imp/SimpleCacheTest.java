/*
 * Checks that SimpleMemoryCache returns the very object stored under a key, that a later put
 * replaces it and that an unknown key gives null. It also checks that SimpleDiscCache entries
 * written through one instance are read back through another on the same folder.
 */
package com.valteza.comm.cache.imp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.Serializable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class SimpleCacheTest {

    static class Score implements Serializable {
        String name;
        int points;

        Score(String name, int points) {
            this.name = name;
            this.points = points;
        }
    }

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void memoryCacheGivesBackWhatItKeeps() {
        SimpleMemoryCache<Score> cache = new SimpleMemoryCache<Score>();
        Score first = new Score("a", 1);
        Score second = new Score("a", 2);
        cache.updateCache("a", first);
        // assertSame shows that the memory cache hands back the stored reference, not a copy.
        assertSame(first, cache.getCache("a"));
        cache.updateCache("a", second);
        assertSame(second, cache.getCache("a"));
        assertNull(cache.getCache("b"));
    }

    @Test
    public void discCacheGivesBackWhatItKeepsAcrossInstances() throws Exception {
        File dir = new File(folder.getRoot(), "cache");
        // Each entry is written by its own instance, so the values must live in the folder.
        new SimpleDiscCache<Score>(dir).updateCache("a", new Score("zhang", 90));
        new SimpleDiscCache<Score>(dir).updateCache("b", new Score("li", 80));
        SimpleDiscCache<Score> later = new SimpleDiscCache<Score>(dir);
        assertEquals("zhang", later.getCache("a").name);
        assertEquals(80, later.getCache("b").points);
        assertNull(later.getCache("c"));

        // a plain file where the folder should be is replaced by the folder
        File blocked = folder.newFile("blocked");
        new SimpleDiscCache<Score>(blocked).updateCache("a", new Score("wang", 70));
        // Read through a new instance, so the value came from disc.
        assertEquals("wang", new SimpleDiscCache<Score>(blocked).getCache("a").name);
    }
}
