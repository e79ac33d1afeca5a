/*
 * Extracts zip archives into a directory and builds zip archives from chosen files under a base
 * directory. The public two-argument extractor tries UTF-8 entry-name decoding and then GBK, each
 * time calling the charset-specific extractor. That extractor walks every entry, skips any whose
 * resolved path leaves the canonical target directory, creates directory entries and passes file
 * entries to a private copy helper that shares one 4096-byte buffer. The archiver checks the
 * output path and base directory, keeps only existing inputs under the base, removes duplicates
 * and writes one entry per path, named relative to the base.
 */
package com.valteza.comm.util;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {

    private static Logger logger = LoggerFactory.getLogger(ZipUtils.class.getName());

    /**
     * 解压zip包
     */
    public static boolean unzipFile(String distFilePath, String targetDir) {
        // Starts false so that an exception from the UTF-8 attempt still leads to the GBK attempt;
        // the result is true only if one attempt reports every entry extracted, and a second pass
        // overwrites regular files left by the first because the copy helper deletes them before
        // writing.
        boolean unzipped = false;
        try {
            // GBK is tried when the UTF-8 attempt throws or returns false.
            unzipped = unzipFile(distFilePath, targetDir, Charset.forName("UTF-8"));
        } catch (Exception e) {
            logger.debug("使用UTF-8编码解压报异常", e);
        }
        if (!unzipped) {
            try {
                unzipped = unzipFile(distFilePath, targetDir, Charset.forName("GBK"));
            } catch (Exception e1) {
                logger.debug("使用GBK编码解压报异常", e1);
            }
        }
        return unzipped;
    }

    /**
     * 解压zip包
     */
    public static boolean unzipFile(String distFilePath, String targetDir, Charset charset) {
        // A target that exists as a regular file is rejected at once, while a missing target
        // directory is created later through the parent-directory step of the copy helper or
        // through mkdirs for directory entries.
        if (new File(targetDir).exists() && new File(targetDir).isFile()) return false;
        logger.debug(distFilePath + "压缩包开始解压！------>");

        ZipFile zipFile = null;
        // Cleared by any failing directory or file entry, but the loop keeps going, so the
        // remaining entries are still extracted and the caller only learns that at least one
        // failed.
        boolean extracted = true;
        try {
            // The ZipFile constructor that takes a charset exists only from API level 24 (N);
            // below that, names are decoded with the default UTF-8, so the wrapper's GBK retry
            // decodes them the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && charset != null) {
                zipFile = new ZipFile(distFilePath, charset);
            } else {
                zipFile = new ZipFile(distFilePath);
            }
            // One buffer is reused for every file entry instead of being allocated per entry.
            byte[] readContent = new byte[4096];
            String baseDirPath = new File(FileUtils.getRealFilePath(targetDir + File.separator)).getCanonicalPath();
            // The trailing separator keeps sibling folders out, e.g. base "/data/out" gives prefix
            // "/data/out/", so "/data/out2/a.txt" does not match.
            String basePrefix = baseDirPath.endsWith(File.separator) ? baseDirPath : baseDirPath + File.separator;
            Enumeration<? extends ZipEntry> entrys = zipFile.entries();
            while (entrys.hasMoreElements()) {
                ZipEntry entry = entrys.nextElement();

                String message = "entry.getName() = " + entry.getName() + ";/n类型 = " + (entry.isDirectory() ? "文件夹" : "文件") + ";\n";

                // The canonical path resolves "..", so an entry "../x.txt" under "/data/out"
                // becomes "/data/x.txt", which neither equals the base nor starts with the prefix,
                // and is skipped without clearing the success flag.
                File targetFile = new File(FileUtils.getRealFilePath(targetDir + File.separator + entry.getName()));
                String targetPath = targetFile.getCanonicalPath();
                if (!targetPath.equals(baseDirPath) && !targetPath.startsWith(basePrefix)) {
                    message += targetPath + " 不在解压目录内，跳过;\n";
                    logger.debug(message);
                    continue;
                }
                // An existing path counts as success for a directory entry, even when it is a
                // regular file.
                if (entry.isDirectory()) {
                    if (!targetFile.exists()) {
                        if (targetFile.mkdirs()) {
                            message += targetFile.getCanonicalPath() + " 创建成功;\n";
                        } else {
                            message += targetFile.getCanonicalPath() + " 创建失败;\n";
                            extracted = false;
                        }
                    } else {
                        message += targetFile.getCanonicalPath() + " 已存在且是个" + (targetFile.isDirectory()? "文件夹" : "文件") + ";\n";
                    }
                } else {
                    // An existing path is only noted here; the helper deletes an existing regular
                    // file and fails on an existing directory.
                    if (targetFile.exists()) {
                        message += targetFile.getCanonicalPath() + " 已存在且是个" + (targetFile.isDirectory()? "文件夹" : "文件") + ";\n";
                    }
                    try {
                        // The helper closes the entry stream through its buffered wrapper, so each
                        // entry stream is released before the next entry.
                        if (unzipFile(zipFile.getInputStream(entry), targetFile, readContent)) {
                            message += "成功解压到 " + targetFile.getCanonicalPath() + ";\n";
                        }else {
                            message += "解压缩失败！;\n";
                            extracted = false;
                        }
                    } catch (IOException e) {
                        message += "解压缩失败！;\n";
                        extracted = false;
                        e.printStackTrace();
                    }
                }
                logger.debug(message);
            }
        } catch (IOException e) {
            logger.debug(distFilePath + "压缩包解压失败！------>");
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        logger.debug(distFilePath + (extracted ? "压缩包解压成功！------>" : "压缩包解压失败！------>"));
        return extracted;
    }

    /**
     * Writes the stream to targetFile, replacing a regular file and creating missing parents.
     * Returns false if the target is a directory, its parent is a file or cannot be made, or the
     * file cannot be created, and deletes the partial file on a copy error.
     */
    private static boolean unzipFile(InputStream inputStream, File targetFile, byte[] readContent) {
        if (targetFile.exists()) {
            if (targetFile.isDirectory()){
                return false;
            }
            targetFile.delete();
        }
        if (targetFile.getParentFile().exists()) {
            if (targetFile.getParentFile().isFile()) {
                return false;
            }
        } else if (!targetFile.getParentFile().mkdirs()) {
            return false;
        }

        try {
            // createNewFile returns false when something still exists at the path, for example
            // when the earlier delete did not succeed.
            if (!targetFile.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        OutputStream os = null;
        InputStream is = null;
        int data;
        try {
            os = new BufferedOutputStream(new FileOutputStream(targetFile));
            is = new BufferedInputStream(inputStream);
            // Only the count returned by read is written, so a final short chunk, e.g. 1000 of
            // 4096 bytes, is copied without the stale tail of the buffer.
            while ((data = is.read(readContent)) != -1) {
                os.write(readContent, 0, data);
            }
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            targetFile.delete();
            return false;
        } finally {
            try {
                if (is != null){
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 压缩filePaths中的所有文件到zipPath
     */
    public static boolean zipFile(String zipPath, String baseDir, String[] filePaths) {
        // Returns false without writing an archive if zipPath already exists, its parent cannot be
        // made a directory, or baseDir is not a directory; inputs that are missing or outside
        // baseDir are dropped silently.
        logger.debug( String.format( "zipFile(%s, %s, %s)", zipPath, baseDir, Arrays.toString(filePaths) ) );

        File file = new File( zipPath ).getAbsoluteFile();

        if( file.exists() ){
            logger.debug( String.format( "压缩包路径%s，已存在文件，停止压缩", zipPath ) );
            return false;
        }

        // The result of mkdirs is ignored because the isDirectory check below covers both an
        // existing and a newly created parent.
        file.getParentFile().mkdirs();

        if( !file.getParentFile().isDirectory() ){
            logger.debug( String.format( "压缩包路径%s，无法创建其父目录，停止压缩", zipPath ) );
            return false;
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug( String.format( "压缩包路径%s，无法创建文件，停止压缩", zipPath ) );
            return false;
        }

        // zipPath有效了

        try {
            zipPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug( String.format( "压缩包路径%s，getCanonicalPath()失败，停止压缩", zipPath ) );
            return false;
        }

        logger.debug( String.format( "压缩包路径%s有效", zipPath ) );

        file = new File( baseDir );
        if( !file.isDirectory()){
            logger.debug( String.format( "根路径%s，其不是一个目录，停止压缩", baseDir ) );
            return false;
        }

        try {
            // The trailing separator makes the prefix test and the later substring give names
            // without a leading separator, e.g. base "/sdcard/app/" and "/sdcard/app/logs/a.txt"
            // give the entry "logs/a.txt"; the base directory itself fails the prefix test and
            // gets no entry.
            baseDir = file.getCanonicalPath() + File.separator;
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug( String.format( "根路径%s，getCanonicalPath()失败，停止压缩", baseDir ) );
            return false;
        }

        logger.debug( String.format( "根路径%s有效", baseDir ));

        List<String> filePathList = new ArrayList<>();
        for( String filePath : filePaths ){
            file = new File( filePath );
            if( file.exists() ){
                try {
                    filePath = file.getCanonicalPath();
                    if( filePath.startsWith( baseDir ) ){
                        // A directory gets a trailing separator, so its entry name ends with "/"
                        // on Android and ZipEntry treats it as a directory; its contents are added
                        // only if listed themselves.
                        filePathList.add( file.isDirectory() ? filePath + File.separator : filePath );
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }

        // Duplicates from different spellings of one path collapse here because they were
        // canonicalized above; entry order then follows the set's iteration, not the input order.
        HashSet<String> filePathSet = new HashSet<>( filePathList );
        filePathList.clear();
        filePathList.addAll( filePathSet );

        filePaths = filePathList.toArray( new String[ filePathList.size() ] );

        logger.debug( String.format( "被压缩的文件%s", Arrays.toString( filePaths ) ) );

        try {
            ZipOutputStream zipOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                zipOutputStream = new ZipOutputStream( new FileOutputStream( zipPath ) );
                bufferedOutputStream = new BufferedOutputStream( zipOutputStream );
                for( String filePath : filePaths ){
                    file = new File( filePath );
                    try {
                        ZipEntry zipEntry = new ZipEntry( filePath.substring( baseDir.length() ) );
                        zipOutputStream.putNextEntry( zipEntry );
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        continue;
                    }

                    // A directory entry is opened but gets no data.
                    if( file.isFile() ){
                        FileInputStream fileInputStream = null;
                        BufferedInputStream bufferedInputStream = null;
                        try {
                            fileInputStream = new FileInputStream( file );
                            bufferedInputStream = new BufferedInputStream( fileInputStream );
                            int data;
                            try {
                                while( (data = bufferedInputStream.read()) != -1 ){
                                    bufferedOutputStream.write( data );
                                }
                                // The flush must come before the next putNextEntry, or buffered
                                // bytes of this file would land in the following entry.
                                bufferedOutputStream.flush();
                                bufferedInputStream.close();
                                fileInputStream.close();
                            }catch ( IOException e ){
                                e.printStackTrace();
                                try {
                                    bufferedInputStream.close();
                                } catch ( IOException e1 ) {
                                    e1.printStackTrace();
                                }
                                continue;
                            }
                        } catch ( FileNotFoundException e ) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    logger.debug( String.format( "添加一个压缩文件%s到压缩包%s中成功", filePath, zipPath ) );
                }
                // Closing the buffered wrapper also closes the zip stream, which writes the
                // archive's central directory; the second close then has no further effect.
                bufferedOutputStream.close();
                zipOutputStream.close();
                logger.debug( String.format( "完成压缩" ) );
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

}
