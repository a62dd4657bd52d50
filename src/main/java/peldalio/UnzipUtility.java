/*
 * Extracts every entry of a zip archive under a destination directory, keeping the entries' folder
 * layout, and reports progress through Main's static fields while it works. Main.iNbFichiers, the
 * progress bar maximum, the current entry name, an "n/total" label and the bar value are updated
 * before each entry is written.
 */
package peldalio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtility {

	public void unzip(String zipFilePath, String destDirectory) throws IOException {
		File destDir = new File(destDirectory);
		destDir.mkdirs();
		try (ZipFile zipFile = new ZipFile(zipFilePath)) {
			// The count includes directory entries, so an archive with two folders and two files
			// gives 4.
			Main.iNbFichiers = zipFile.size();
			Main.jProgressBar.setMaximum(Main.iNbFichiers);
			int iNoFichierEnCours = 0;
			Enumeration<? extends ZipEntry> entrees = zipFile.entries();
			while (entrees.hasMoreElements()) {
				ZipEntry entree = entrees.nextElement();
				iNoFichierEnCours ++;
				Main.jlblFichierEncours.setText(entree.getName());
				Main.jLblNumeroEnCours.setText(iNoFichierEnCours + "/" + Main.iNbFichiers);
				Main.jProgressBar.setValue(iNoFichierEnCours);

				File fichier = new File(destDir, entree.getName());
				if (entree.isDirectory())
					fichier.mkdirs();
				else {
					// Creating the parent handles a file entry that comes before, or without, its
					// folder entry.
					fichier.getParentFile().mkdirs();
					try (InputStream in = zipFile.getInputStream(entree)) {
						// REPLACE_EXISTING overwrites a file from an earlier extraction, but a
						// non-empty directory at that path makes the copy throw.
						Files.copy(in, fichier.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
}
