/*
 * Runs a one-shot installer window. On first activation it reads an archive name from peldalio.txt
 * and passes it to UnzipUtility with a zip folder as destination. It then moves the folder named
 * after the archive into the working directory, launches an executable named after the archive,
 * and deletes the list file and the archive. Main builds the frame and a 400 ms timer; the timer's
 * action reads the list and starts threadDecompression. That thread shares zipFilePath and
 * destDirectory through the enclosing instance and reports progress through the static labels and
 * progress bar. Read, unzip and copy failures show a message and close the frame.
 */
package peldalio;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class Main extends JFrame {

	/**
	 * Shown as the total in the n/total counter label; it keeps 0 unless assigned.
	 */
	static int iNbFichiers = 0;

	Timer timerAction;

	double  dNoVersion = 1.05;

	/**
	 * windowActivated fires each time the frame regains focus, so this flag lets only the first
	 * activation start the timer.
	 */
	boolean bPremierDemarrage = true;
	
	String currentRootDirectoryPath = "";
	/**
	 * Archive name from the first line of peldalio.txt; later steps need it to end in a
	 * four-character extension such as .zip and to contain a '-'.
	 */
	String zipFilePath = "";
	String destDirectory = "";
	
	JLabel jLblActionEnCours = new JLabel("");

	/**
	 * Static, like the file label and the progress bar, so the worker thread can update them
	 * directly.
	 */
	static JLabel jLblNumeroEnCours = new JLabel("");

	static JLabel jlblFichierEncours = new JLabel("");

	private JPanel contentPane;

	static JProgressBar jProgressBar = new JProgressBar();
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Main frame = new Main();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public Main() {
		setResizable(false);
		
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowActivated(WindowEvent e) {
				if( bPremierDemarrage) {
					bPremierDemarrage = false;
					
					// The work starts 400 ms after the first activation; the timer's action stops
					// the timer, so it fires once.
					timerAction = timerAction();  timerAction.start();
							
				}
			}
		});
		
		setTitle("Installation en cours - Version " + dNoVersion );
		setBounds(100, 100, 1000, 296);
// The image file name is resolved against the working directory.
JImagePanel  contentPane = new JImagePanel("down.jpg");
		contentPane.setStretch(false);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
contentPane.setBackground(new Color(176, 216, 234));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// The grid has 20 columns and 6 rows with zero minimum sizes, and each weight array ends
		// in Double.MIN_VALUE; the components below use rows 1 to 3 and columns 1 to 18.
		gbl_contentPane.columnWidths = new int[20];
		gbl_contentPane.rowHeights = new int[6];
		gbl_contentPane.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPane.setLayout(gbl_contentPane);
		
		JLabel lblNewLabel = new JLabel("Action en cours :");
		lblNewLabel.setFont(new Font("Times New Roman", Font.PLAIN, 14));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblNewLabel.gridwidth = 3;
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.weighty = 0.2;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 1;
		contentPane.add(lblNewLabel, gbc_lblNewLabel);
		GridBagConstraints gbc_jLblActionEnCours = new GridBagConstraints();
		gbc_jLblActionEnCours.fill = GridBagConstraints.HORIZONTAL;
		gbc_jLblActionEnCours.anchor = GridBagConstraints.WEST;
		gbc_jLblActionEnCours.gridwidth = 14;
		gbc_jLblActionEnCours.insets = new Insets(0, 0, 5, 5);
		gbc_jLblActionEnCours.gridx = 4;
		gbc_jLblActionEnCours.gridy = 1;
		jLblActionEnCours.setFont(new Font("Tahoma", Font.PLAIN, 14));
		contentPane.add(jLblActionEnCours, gbc_jLblActionEnCours);
		
		JLabel lblNewLabel_1 = new JLabel("Fichier en cours :");
		lblNewLabel_1.setForeground(Color.WHITE);
		lblNewLabel_1.setFont(new Font("Times New Roman", Font.PLAIN, 14));
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblNewLabel_1.gridwidth = 3;
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.weightx = 0.2;
		gbc_lblNewLabel_1.weighty = 0.2;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_1.gridx = 1;
		gbc_lblNewLabel_1.gridy = 2;
		contentPane.add(lblNewLabel_1, gbc_lblNewLabel_1);
		GridBagConstraints gbc_jlblFichierEncours = new GridBagConstraints();
		gbc_jlblFichierEncours.fill = GridBagConstraints.HORIZONTAL;
		gbc_jlblFichierEncours.anchor = GridBagConstraints.WEST;
		gbc_jlblFichierEncours.weightx = 0.7;
		gbc_jlblFichierEncours.gridwidth = 13;
		gbc_jlblFichierEncours.insets = new Insets(0, 0, 5, 5);
		gbc_jlblFichierEncours.gridx = 4;
		gbc_jlblFichierEncours.gridy = 2;
		jlblFichierEncours.setForeground(Color.WHITE);
		jlblFichierEncours.setFont(new Font("Times New Roman", Font.PLAIN, 14));
		contentPane.add(jlblFichierEncours, gbc_jlblFichierEncours);
		
		GridBagConstraints gbc_jLblNumeroEnCours = new GridBagConstraints();
		gbc_jLblNumeroEnCours.fill = GridBagConstraints.HORIZONTAL;
		gbc_jLblNumeroEnCours.gridwidth = 2;
		gbc_jLblNumeroEnCours.weightx = 0.1;
		gbc_jLblNumeroEnCours.insets = new Insets(0, 0, 5, 5);
		gbc_jLblNumeroEnCours.gridx = 17;
		gbc_jLblNumeroEnCours.gridy = 2;
		jLblNumeroEnCours.setForeground(Color.WHITE);
		jLblNumeroEnCours.setFont(new Font("Times New Roman", Font.PLAIN, 14));
		contentPane.add(jLblNumeroEnCours, gbc_jLblNumeroEnCours);		
		
		GridBagConstraints gbc_jProgressBar = new GridBagConstraints();
		gbc_jProgressBar.weighty = 0.2;
		gbc_jProgressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_jProgressBar.gridwidth = 17;
		gbc_jProgressBar.insets = new Insets(0, 0, 5, 5);
		gbc_jProgressBar.gridx = 1;
		gbc_jProgressBar.gridy = 3;
		
		// Progress values go against the bar's default 0 to 100 range, which is left unchanged, so
		// counts above 100 show as a full bar.
		jProgressBar.setValue(0);
		 jProgressBar.setForeground(Color.BLUE);
		
		contentPane.add(jProgressBar, gbc_jProgressBar);		

		
		
			}

	private Timer timerAction( ) {
		ActionListener
		action = new ActionListener() {

		public void actionPerformed(ActionEvent event) {
			// Stopped first so the action runs only once, even when a step below returns early.
			timerAction.stop();
			
			
			
			jLblActionEnCours.setText("Decompression...");
			
			 // Only the first letter of os.name is tested, e.g. "Windows 10" gives "W".
			 String s = System.getProperty("os.name");			
			 String pl = s.substring(0, 1);			
			if( pl.compareTo("W") == 0) { // si OS Windows
				currentRootDirectoryPath = "";
			}
			String line = "";
			try {
				FileReader reader = new FileReader("peldalio.txt");
				
				BufferedReader bufferedReader = new BufferedReader(reader);
				
				
				
				// Every line is printed, but only the first non-empty value is kept. An empty
				// first line lets the next line be taken instead, and an empty file leaves
				// zipFilePath empty.
				while ((line = bufferedReader.readLine()) != null) {
					if( zipFilePath.length() == 0)
						zipFilePath = line;
			
			System.out.println(line);
				}
				reader.close();
			} catch (IOException e) {
				// A missing or unreadable peldalio.txt shows the exception message and closes the
				// frame without starting the worker.
				e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage());
			dispose();
			return;
			}						
			
			
			
			
			
			// Relative to the working directory; it is both the unzip target and where the
			// extracted folder is looked for.
			destDirectory = "zip";
			
			// The extraction and copy run on a separate thread, off the Swing event thread, so the
			// window can repaint while they run.
			threadDecompression unzipperThread = new threadDecompression();			

			unzipperThread.start();			
			
		}
	};
	return new Timer(400, action);
	}
	
	
	 public class threadDecompression extends Thread { 
		 
		 
		        /**
		         * Mutable per-run state lives in fields because the copy lambda below can't assign
		         * captured local variables.
		         */
		        int iNoFichierEnCours = 1;
		        String sNomFichier="";
		        IOException erreurCopie = null;

		     public void run() { 
		    	 UnzipUtility unzipper = new UnzipUtility();
		    		try {
		    			// An extraction failure is reported through arreter and ends the run
		    			// before any file is moved.
		    			unzipper.unzip(zipFilePath, destDirectory );
		    			
		    		} catch (Exception ex) {
		    			ex.printStackTrace();
		    			arreter(ex);
		    			return;
		    		}		        
		        
		    		jLblActionEnCours.setText("Copie en cours...");

		    		String sCheminSansPointZip ="";
		    		
		    		// Drops the last four characters, e.g. "setup-2.zip" becomes "setup-2". That
		    		// folder must exist inside zip; otherwise the rename fails, the walk below
		    		// throws, and the run stops with a message.
		    		sCheminSansPointZip = zipFilePath.substring(0,zipFilePath.length()-4);

		    		
		            File f = new File(destDirectory + File.separator + sCheminSansPointZip);
		            File f2 = new File(destDirectory + File.separator + "unzipped");
		            // A leftover zip/unzipped is deleted first so the rename can take its name.
		            // Reverse path order lists deeper paths before their parents, so each
		            // directory is already empty when it is deleted.
		            if (f2.exists()) // reste d'une mise a jour precedente
		            	try (Stream<Path> reste = Files.walk(f2.toPath())) {
		            		reste.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		            	} catch (IOException e) {
		            		e.printStackTrace();
		            	}
		            f.renameTo(f2);
		            
		            String sCheminSource = destDirectory + File.separator + "unzipped";
		            
		    		
		            Path sourceDir = Paths.get(sCheminSource);
		            // An empty path resolves each relative path against the working directory,
		            // e.g. zip/unzipped/lib/a.jar goes to lib/a.jar.
		            Path destinationDir = Paths.get("");
		            iNoFichierEnCours = 1;
		            
		            // Files.walk yields the root first and then each entry below it, parents
		            // before children. Each directory is therefore copied as an empty directory
		            // before its contents arrive.
		            try (Stream<Path> chemins = Files.walk(sourceDir)) {
		                chemins.forEach(sourcePath -> {
		                    try {
		                        Path targetPath = destinationDir.resolve(sourceDir.relativize(sourcePath));
		                        System.out.printf("Copying %s to %s%n", sourcePath, targetPath);
		                        sNomFichier = sourcePath.toString() ;
		                        
		        		    	// Any path containing "peldalio", even only in a folder name, is
		        		    	// neither copied nor deleted. Other files are moved by copying and
		        		    	// then deleting the source, while source directories stay behind.
		        		    	int iPosPeldaLio = sNomFichier.indexOf("peldalio");


		                        if( iPosPeldaLio == -1)
		                        	Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
								
		                        File f3 = new File(sNomFichier);
								if( f3.exists() ) {
									if(  f3.isDirectory() )
										;
									else {
										if( iPosPeldaLio == -1)
											f3.delete();
									}
								}
		        		    	// Counts every walked entry, including directories and skipped
		        		    	// paths, starting from 1.
		        		    	iNoFichierEnCours ++;
		        		    	
		        		    	jProgressBar.setValue(iNoFichierEnCours);

		        		    	jlblFichierEncours.setText(sNomFichier);
			        		    	
		        		    	jLblNumeroEnCours.setText(iNoFichierEnCours + "/" + iNbFichiers);	
								
		                    
		                    } catch (IOException e) {
		                        // Failures on directories, such as a target directory that already
		                        // exists and is not empty, are only logged. A failed file copy
		                        // skips the delete and is remembered, and the walk continues, so
		                        // erreurCopie holds the last one.
		                        System.out.format("I/O error: %s%n", e);
		                        if (!Files.isDirectory(sourcePath))
		                        	erreurCopie = e;
		                    }
		                });
		            } catch (IOException e) {
		                e.printStackTrace();
		                erreurCopie = e;
		            }
		            // Any recorded failure stops the run before the launch and cleanup, leaving
		            // peldalio.txt and the archive in place.
		            if (erreurCopie != null) {
		            	arreter(erreurCopie);
		            	return;
		            }
		            
					// The executable is the archive name up to its first '-', e.g. "setup-2.zip"
					// gives "setup.exe", so the name must contain '-'.
					String sNomExecutable = zipFilePath.substring(0, zipFilePath.indexOf("-"));
					sNomExecutable += ".exe";
					
					 Runtime runTime = Runtime.getRuntime();
				    	// A launch failure is only printed; the cleanup and closing still happen.
				    	try {
				    		runTime.exec(sNomExecutable);
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	}
				    	
				    	
				    	  // The list file and the archive are removed only on this path, after a
				    	  // launch attempt.
				    	  File fichierASupprimer = new File("peldalio.txt");
				          if (fichierASupprimer.exists()) {
				        	  fichierASupprimer.delete();
				          }
				        	  
				 		   	   
				    	 fichierASupprimer = new File(zipFilePath);
				          if (fichierASupprimer.exists()) {
				        	  fichierASupprimer.delete();
				          }	
				    	
				          dispose();
		  
	     } 

	     /**
	      * Called from the worker thread, so the message and the dispose are queued onto the Swing
	      * event thread.
	      */
	     void arreter(Exception e) {
	    	 EventQueue.invokeLater(() -> {
	    		 JOptionPane.showMessageDialog(null, e.toString());
	    		 dispose();
	    	 });
	     }
	 }   

	 /**
	  * Panel that paints one image as its background, either stretched to the panel's size or at
	  * natural size and centred.
	  */
	 public class JImagePanel extends JPanel{

		    private Image image = null;
		    /**
		     * Boxed flag that is unboxed when painting, so it must not be set to null.
		     */
		    private Boolean stretch = true;

		    public JImagePanel(Image image) {
		        super();
		        this.image = image;
		    }

		    public JImagePanel(String file) {
		        // Toolkit images can load lazily; passing this panel as the observer in drawImage
		        // lets it repaint once the pixels arrive.
		        image = getToolkit().getImage(file);
		    }

		    public void setStretch(Boolean stretch) {
		        this.stretch = stretch;
		    }

		    protected void paintComponent(Graphics g) {
		        int x = 0, y = 0;
		        int width = 0, height = 0;
		        if(stretch) {
		            width = getWidth();
		            height = getHeight();
		        }
		        else {
		            width = image.getWidth(this);
		            height = image.getHeight(this);
		            // Example: a panel 1000 wide and an image 600 wide give x = 200. A larger
		            // image gets a negative offset and is cropped evenly on both sides.
		            x = (getWidth() - width)/2;
		            y = (getHeight() - height)/2;
		        }
		        g.drawImage(image, x, y, width, height, this);
		    }



		}
}
