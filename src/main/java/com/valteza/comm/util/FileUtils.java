package com.valteza.comm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	private final static String TAG = "FileUtils";
	private static Logger logger = LoggerFactory.getLogger(FileUtils.TAG);

	private static DecimalFormat defaultDf = new DecimalFormat("0.##");

	/**
	 * 函数名称: getRealFilePath

	 * 函数描述: 根据系统取真实的FilePath

	 * 输入参数: filePath 路径地址
	 * @return String
	 */
	public static String getRealFilePath(String filePath) {
		// Both slash styles are mapped to the platform separator.
		return filePath.replace("/", File.separator).replace("\\", File.separator);
	}
	
	/**
	 * 函数名称: replaceEndWith

	 * 函数描述: 替换路径结尾的文件后缀
	 * @param path 文件路径或文件名
	 * @param endwith 后缀
	 * @return String
	 */
	public static String replaceEndWith(String path, String endwith) {
		if ((path == null) || ("".equals(path.trim()))) {
			return path;
		}
		// Only a dot in the file name, after the last '/', starts the suffix.
		if (path.lastIndexOf('.') > path.lastIndexOf('/')) {
			return path.substring(0, path.lastIndexOf('.') + 1) + endwith;
		}
		return path.trim() + "." + endwith;
	}

	/**
	 * 函数名称: createFile

	 * 函数描述: 创建文件或文件夹，文件已存在时重新创建

	 * 输入参数: @param filePath 文件路径
	 * 输入参数: @param typeFile true创建文件，false创建文件夹
	 * 输入参数: @return

	 * 返回类型: boolean
	 */
	public static boolean createFile(String filePath, boolean typeFile) {
		if ((filePath == null) || ("".equals(filePath.trim())))
			return false;
		File file = new File(getRealFilePath(filePath));
		// An existing file is recreated empty, an existing directory is kept, and a type mismatch
		// returns false.
		if (file.exists()) {
			if (typeFile) {
				if (file.isFile()) {
					file.delete();
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

			} else if (file.isDirectory()) {
				return true;
			}
		} else {
			if (typeFile) {
				// Parent directories are created first so that createNewFile does not fail on a
				// missing path.
				file.getAbsoluteFile().getParentFile().mkdirs();
				try {
					return file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return file.mkdirs();
			}
		}
		return false;
	}

	/**
	 * 函数名称: createFileFromInputStream

	 * 函数描述: 将输入流写入文件

	 * 输入参数: @param in 输入流
	 * 输入参数: @param filePath 创建文件地址
	 * 输入参数: @throws IOException

	 * 返回类型: void
	 */
	public static void createFileFromInputStream(InputStream in, String filePath) throws IOException {
		if (createFile(filePath, true)) {
			byte[] b = new byte[8 * 1024];
			int len;
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			try {
				while ((len = in.read(b)) > 0)
					fileOutputStream.write(b, 0, len);
			} finally {
				fileOutputStream.close();
				in.close();
			}
		}
	}

	/**
	 * 函数名称: getFileSize

	 * 函数描述: 获取文件或目录的大小，不存在时返回-1

	 * 输入参数: @param filePath
	 * 输入参数: @return

	 * 返回类型: long
	 */
	public static long getFileSize(String filePath) {
		if ((filePath == null) || ("".equals(filePath.trim())))
			return -1L;
		File file = new File(filePath);
		if (!file.exists())
			return -1L;
		if (file.isFile())
			return file.length();
		// A directory's size is the recursive sum of its entries; a missing path gives -1.
		long size = 0L;
		if (file.list() != null) {
			for (String tempFilePath : file.list()) {
				size += getFileSize(file.getPath() + File.separator + tempFilePath);
			}
		}
		return size;
	}

	/**
	 * 函数名称: formatFileSize

	 * 函数描述: 格式化文件大小 默认的数据样式：0.##

	 * 输入参数: @param size 文件大小
	 * 输入参数: @return

	 * 返回类型: String

	 */
	public static String formatFileSize(long size) {
		return formatFileSize(size, defaultDf);
	}

	/**
	 * 函数名称: formatFileSize

	 * 函数描述: 格式化文件大小

	 * 输入参数: @param size 文件大小
	 * 输入参数: @param pattern 文件大小样式
	 * 输入参数: @return

	 * 返回类型: String
	 */
	public static String formatFileSize(long size, String pattern) {
		DecimalFormat df = new DecimalFormat(pattern);
		return formatFileSize(size, df);
	}

	/**
	 * 函数名称: formatFileSize

	 * 函数描述: format the unit of file size

	 * 输入参数: @param size 文件大小
	 * 输入参数: @param df 格式化样式
	 */
	private static String formatFileSize(long size, DecimalFormat df) {
		String fileSizeString;
		// Each unit divides by 1024 from the previous one, e.g. 1536 gives "1.5KB" and 1073741824
		// gives "1G" with the default pattern.
		if (size < 1024L)
			fileSizeString = df.format(size) + "B";
		else if (size < 1048576L)
			fileSizeString = df.format(size / 1024.0D) + "KB";
		else if (size < 1073741824L)
			fileSizeString = df.format(size / 1048576.0D) + "MB";
		else {
			fileSizeString = df.format(size / 1073741824.0D) + "G";
		}
		return fileSizeString;
	}

	/**
	 * 函数名称: getFileCount

	 * 函数描述: 获取目录下的文件总数

	 * 输入参数: @param dirPath 文件目录
	 * 输入参数: @return 文件总数

	 */
	public long getFileCount(String dirPath) {
		if ((dirPath == null) || ("".equals(dirPath.trim())))
			return -1L;
		File file = new File(dirPath);
		if ((!file.exists()) || (!file.isDirectory()))
			return -1L;
		long count = 0L;
		// Only files are counted; a subdirectory adds the count of its own contents.
		if (file.listFiles() != null) {
			for (File tempFile : file.listFiles()) {
				if (tempFile.isDirectory())
					count += getFileCount(tempFile.getPath());
				else
					count += 1L;
			}
		}
		return count;
	}

	/**
	 * 函数名称: toBytes

	 * 函数描述: 流转化为字节

	 * 输入参数: @param in 输入流
	 * 输入参数: @return 流转化为的字节
	 * 输入参数: @throws IOException

	 * 返回类型: byte[]

	 */
	public static byte[] toBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time until end of stream; the input stream is left open for the
		// caller.
		while ((ch = in.read()) != -1) {
			out.write(ch);
		}
		byte[] buffer = out.toByteArray();
		out.close();
		return buffer;
	}

	/**
	 * 函数名称: deleteFile

	 * 函数描述: 删除文件或文件夹

	 * 输入参数: @param filePath 路径
	 * 输入参数: @return

	 * 返回类型: boolean

	 */
	public static boolean deleteFile(String filePath) {
		if ((filePath == null) || ("".equals(filePath.trim())))
			return false;
		File file = new File(filePath);
		if (!file.exists())
			return true;
		if (file.isFile()) {
			logger.debug("deleteFile()中执行删除文件" + file.getPath());
			return file.delete();
		}
		// Children are deleted first because a non-empty directory cannot be removed; the first
		// failure stops the walk.
		if (file.list() != null) {
			for (String tempFilePath : file.list()) {
				if (!deleteFile(file.getPath() + File.separator + tempFilePath)) {
					return false;
				}
			}
		}
		logger.debug("deleteFile()中执行删除文件夹" + file.getPath());
		return file.delete();
	}

	/**
	 * 函数名称: copyFile

	 * 函数描述: 拷贝文件
	 * 
	 * 输入参数: @param srcPath 源文件路径
	 * 输入参数: @param destPath 目标文件路径
	 * 输入参数: @return
	 * 
	 * 返回类型: boolean
	 */
	public static boolean copyFile(String srcPath, String destPath) {
		if ((srcPath == null) || ("".equals(srcPath.trim())))
			return false;
		if ((destPath == null) || ("".equals(destPath.trim()))) {
			return false;
		}
		File srcFile = new File(srcPath);
		if (!srcFile.exists())
			return false;
		if (srcFile.isFile()) {
			File destFile = new File(destPath);
			try {
				// An existing directory as destination receives the file under the source file's
				// name; an existing file is recreated empty and overwritten.
				if (destFile.exists()) {
					if (!destFile.isFile()) {
						destFile = new File(destFile.getPath(),
								srcFile.getName());
					}
					if (createFile(destFile.getPath(), true))
						return copyFile(new FileInputStream(srcFile),
								new FileOutputStream(destFile));
					return false;
				}

				// A trailing slash or backslash marks the destination as a directory even when it
				// does not exist yet.
				if ((destPath.endsWith("/")) || (destPath.endsWith("\\"))) {
					if (createFile(destPath + srcFile.getName(), true)) {
						destFile = new File(destPath + srcFile.getName());
						return copyFile(new FileInputStream(srcFile),
								new FileOutputStream(destFile));
					}
					return false;
				}

				if (createFile(destPath, true)) {
					destFile = new File(destPath);
					return copyFile(new FileInputStream(srcFile),
							new FileOutputStream(destFile));
				}
				return false;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}

		File destFile = new File(destPath);
		if (destFile.exists()) {
			if (destFile.isFile()) {
				return false;
			}
			return copyDir(srcFile, destFile);
		}

		return copyDir(srcFile, destFile);
	}

	/**
	 * 函数名称: copyDir

	 * 函数描述: 拷贝目录到目录

	 * 输入参数: @param srcDir
	 * 输入参数: @param destDir
	 * 输入参数: @return

	 * 返回类型: boolean

	 */
	public static boolean copyDir(final File srcDir, final File destDir) {
		if ((!srcDir.exists()) || (!srcDir.isDirectory()))
			return false;
		// Any existing destination is deleted first, so its previous contents never survive a
		// directory copy.
		if (!deleteFile(destDir.getPath())) {
			return false;
		}
		if (!createFile(destDir.getPath(), false)) {
			return false;
		}
		// This first pass builds the destination directory tree by recursing through
		// listFiles(this); files are rejected here and copied in the second pass.
		File[] dir = srcDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile()) {
					return false;
				}
				if (!new File(pathname.getPath().replace(srcDir.getPath(),
						destDir.getPath())).mkdirs()) {
					FileUtils.logger.debug("先建目录:"
							+ pathname.getPath().replace(srcDir.getPath(),
									destDir.getPath()) + "失败");
					return true;
				}
				FileUtils.logger.debug("先建目录:"
						+ pathname.getPath().replace(srcDir.getPath(),
								destDir.getPath()) + "成功");
				File[] dir = pathname.listFiles(this);
				return (dir != null) && (dir.length != 0);
			}

		});
		// The second pass copies each file to the path built by swapping the source prefix for the
		// destination prefix, recursing into subdirectories the same way.
		File[] file = srcDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile()) {
					try {
						FileUtils.logger.debug("在建文件:"
								+ pathname.getPath().replace(srcDir.getPath(),
										destDir.getPath()));
						return !FileUtils.copyFile(
								new FileInputStream(pathname),
								new FileOutputStream(pathname.getPath()
										.replace(srcDir.getPath(),
												destDir.getPath())));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return true;
					}
				}
				File[] file = pathname.listFiles(this);
				return (file != null) && (file.length != 0);
			}
		});
		// Each filter returns true only for entries that failed, so empty or null arrays from both
		// passes mean the whole tree was copied.
		return ((file == null) || (file.length == 0))
				&& ((dir == null) || (dir.length == 0));
	}

	/**
	 * 函数名称: copyFile

	 * 函数描述: 使用输入输出流拷贝文件

	 * 输入参数: @param fileInputStream
	 * 输入参数: @param fileOutputStream
	 * 输入参数: @return

	 * 返回类型: boolean

	 */
	public static boolean copyFile(InputStream fileInputStream,
			OutputStream fileOutputStream) {
		try {
			byte[] b = new byte[8 * 1024];
			int len;
			// Both streams are closed here on success, so callers must not reuse them.
			while ((len = fileInputStream.read(b)) > 0) {
				fileOutputStream.write(b, 0, len);
			}
			fileInputStream.close();
			fileOutputStream.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 函数名称: removeParam

	 * 函数描述: 去除URL中的参数

	 * 输入参数: @param url
	 * 输入参数: @return

	 * 返回类型: String
	 */
	public static String removeParam(String url) {
		if ((url == null) || ("".equals(url.trim()))) {
			return "";
		}
		int index = url.indexOf('?');
		if (index == -1) {
			return url;
		}
		return url.substring(0, index);
	}

	public static String getFileName(String url) {
		if ((url == null) || ("".equals(url.trim()))) {
			return "";
		}
		// Returns the part after the last slash, e.g. "a/b/c.mp4" gives "c.mp4".
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String getFileNameWithoutSuffix(String url) {
		if ((url == null) || ("".equals(url.trim()))) {
			return "";
		}
		String fileName = getFileName(url);
		// Uses the last dot, so "x.tar.gz" gives "x.tar".
		int index = fileName.lastIndexOf('.');
		if (index == -1) {
			return fileName;
		}
		return fileName.substring(0, index);
	}

	public static String getFileSuffix(String url) {
		if ((url == null) || ("".equals(url.trim()))) {
			return "";
		}
		String fileName = getFileName(url);
		return fileName.lastIndexOf('.') == -1 ? "" : fileName
				.substring(fileName.lastIndexOf('.') + 1);
	}

	public static boolean checkFileExists(String name) {
		if ((name == null) || ("".equals(name.trim()))) {
			return false;
		}
		return new File(name).exists();
	}

	/**
	 * 将多个文件按顺序合并到目标文件，读写出错时停止合并；读写出错或目标文件无法创建时删除并返回false
	 */
	public static boolean merge(String filePath, String... filePaths) {
		boolean result = false;
		FileOutputStream fileOutputStream = null;
		if (createFile(filePath, true)) {
			result = true;
			try {
				int len;
				byte[] b = new byte[8 * 1024];
				fileOutputStream = new FileOutputStream(filePath);
				FileInputStream fileInputStream = null;
				// Inputs are appended in argument order; missing paths and directories are
				// skipped.
				for (String filePathTemp : filePaths) {
					File file = new File(filePathTemp);
					if ((!file.exists()) || (!file.isFile()))
						continue;
					try {
						fileInputStream = new FileInputStream(file);
						while ((len = fileInputStream.read(b)) > 0)
							fileOutputStream.write(b, 0, len);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						result = false;
						break;
					} catch (IOException e) {
						e.printStackTrace();
						result = false;
						break;
					} finally {
						if (fileInputStream != null) {
							try {
								fileInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							fileInputStream = null;
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			} finally {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		// The target is removed whenever result stays false, so no file is left behind when it
		// could not be created or opened or the merge stopped.
		if (!result) {
			deleteFile(filePath);
		}
		return result;
	}

	public static void structureAdjust(String filePath, int[] structure) {
		return;
	}
}
