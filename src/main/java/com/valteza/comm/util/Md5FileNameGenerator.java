package com.valteza.comm.util;

/**
 * Names a file by the MD5 of its URL: Universal Image Loader's generator does the work.
 */
public class Md5FileNameGenerator extends com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator {
}
