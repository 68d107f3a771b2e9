package main;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lib.ContentPanel;

/**
 * Benutzeroberfläche
 * Hier sind alle Elemente der GUI definiert
 *
 */
public class Main {
  String timeStampServer = "http://zeitstempel.dfn.de/";
  boolean storeExternalFiles = false;
  boolean storeHTMLFromCSSJS = false;
  String url;
  String storageRoot;
  String projectName;
  CopyOnWriteArrayList<Process> listProcesses; //Der Timer liest die Liste, während Knöpfe Prozesse anfügen
  Timer timer = new Timer(); 
  JFrame f = new JFrame("Webstamp | Erika Muster @2011,2012");
  JFrame console = new JFrame("Konsole");
  JTextArea outputArea = new JTextArea(5,30);
  JScrollPane scrollPane = new JScrollPane(outputArea);//TextArea in Scrollpane eingebunden
  JViewport vp = scrollPane.getViewport();	//damit Scrollpane an JTextArea gekoppelt ist
  JButton buttonStart = new JButton("Sicherung starten");//Button für start des Sicherungsprozesses
  JButton buttonChooseStorage = new JButton("Ordner auswählen");//Button führt zum Öffnen des JFileChoosers
  JButton buttonChooseProjectDirectory = new JButton("Projekt-Ordner auswählen");
  JButton buttonStartValidation = new JButton("Projekt validieren");
  
	private JMenuBar mb = new JMenuBar();
	private JMenu menueFile = new JMenu("Datei");
	private JMenu menueHelp = new JMenu("Hilfe");
	private JMenu menueAbout = new JMenu("About");
	
	private JMenuItem menueItemShowHelp = new JMenuItem("Anzeigen");
	private JMenuItem menueItemClose = new JMenuItem("Programm beenden");
	private JMenuItem menueItemShowAbout = new JMenuItem("Anzeigen");
	
  
  JButton buttonClose = new JButton("Programm beenden");
  JPanel panelStorageRoot = new JPanel();
  JPanel panelExtRadio = new JPanel();
  JPanel panelTextRadio = new JPanel();
  JLabel labelUrl = new JLabel("Name der Webseite:");
  JLabel labelStorageRoot = new JLabel("Speicherort:");
  JLabel labelProjectName = new JLabel("Projektname:");
  JLabel labelExtRadio = new JLabel("Externe Ressourcen speichern:");
  JLabel labelTextRadio = new JLabel("Text/Html aus JS und CSS speichern:");
  JTextField textUrl = new JTextField();
  JTextField textStorageRoot = new JTextField();
  JTextField textProjectName = new JTextField();
  JTextField textValidProject = new JTextField();
  
  JRadioButton radioExt1 = new JRadioButton("Ja",true);
  JRadioButton radioExt2 = new JRadioButton("Nein");
  JRadioButton radioText1 = new JRadioButton("Ja");
  JRadioButton radioText2 = new JRadioButton("Nein",true);
  ButtonGroup buttonGroupExt = new ButtonGroup();
  ButtonGroup buttonGroupText = new ButtonGroup();
  JLabel messages = new JLabel();
  ActionListener alOpen = new OpenL	();
/**
 * Öffnet den FileChoser zum Auswählen des Speicherortes
 * 
 */ 
	class OpenL implements ActionListener 
	{
	  public void actionPerformed(ActionEvent e) 
	  {
	    //Dialog zur Datei-Auswahl anzeigen
	    JFileChooser c = new JFileChooser();
	    //Nur Ordner zur Auswahl erlauben
	    c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    int rVal = c.showOpenDialog(f);
	    if(rVal==JFileChooser.APPROVE_OPTION)
	    {
	      textStorageRoot.setText(c.getSelectedFile().toString()); 
	    }
	    if(rVal == JFileChooser.CANCEL_OPTION)
	    {
	      // On cancel this text replaces any path, and a later start or validation reads it as the
	      // storage directory.
	      textStorageRoot.setText(
	      "Auswahl abgebrochen"); 
	    }
	  }
	}
	/**
	 * Sorgt dafür, dass alle Unterprozesse beim Schließen des Programmes beendet werden.
	 * 
	 */
	class CloseProgram implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			
			// Child processes are destroyed before exit. The menu item and closing either window
			// (see the constructor) end the program here.
			for (Process process : listProcesses) {
				process.destroy();
			}
			System.exit(0);
		}
		
	}
	/**
	 * Hilfe-Menüpunkt des GUI (Aufruf der Hilfe von webstamp.jar)
	 * 
	 */
	class ShowHelp implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			
			Runtime		 r		 = null;
			String		 execString;
			Process		 p = null;
			r=Runtime.getRuntime();
			execString = "java -jar " + System.getProperty("user.dir") + "/webstamp.jar -c help ";
			try {
				p=r.exec(execString);
				listProcesses.add(p);
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
			printStreamOutputs();
		}
		
	}
	
	/**
	 * Sorgt dafür, das der AboutFrame angezeigt wird.
	 * 
	 *
	 */
	class ShowAbout implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each click opens a new About window. Earlier ones stay open.
			JFrame frameAbout = new JFrame();
			frameAbout.setTitle("About");
			ContentPanel conPanel = new ContentPanel();
			frameAbout.add(conPanel);
			frameAbout.setSize(842, 641);
			frameAbout.setVisible(true);
		}
		
	}
	
	/**
	 * Öffnet den FileChoser zum Auswählen des Projektordners der validiert werden soll
	 *
	 */
	class OpenProject implements ActionListener
	{
	  public void actionPerformed(ActionEvent e)
	  {
	    //Dialog zur Datei-Auswahl anzeigen
	    JFileChooser c = new JFileChooser();
	    //Nur Ordner zur Auswahl erlauben
	    c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    int rVal = c.showOpenDialog(f);
	    if(rVal==JFileChooser.APPROVE_OPTION)
	    {
	      textValidProject.setText(c.getSelectedFile().toString());
	    }
	    if(rVal == JFileChooser.CANCEL_OPTION)
	    {
	      // On cancel the field holds this message instead of a path.
	      textValidProject.setText("Auswahl abgebrochen");
	    }
	  }
	}
/**
 * Startet die Validierung und führt verschiedene Prüfungen aus.
 * 	Ist der ausgewählte Ordner vorhanden?
 * 	Sind max 2 Ordner im Sicherungsordner?
 * 
 *
 */
	class StartValidation implements ActionListener
	{
		public StartValidation()
		{
			
			
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			  try
			  {
				  buttonStartValidation.setEnabled(false);
				  buttonChooseStorage.setEnabled(false);
				  buttonStart.setEnabled(false);
				
				  // The path to validate comes from the storage field textStorageRoot, not from
				  // textValidProject. Backslashes become forward slashes.
				  String dirProject = textStorageRoot.getText().replace("\\", "/");
				  boolean success = true;
				  File projectFolder = new File(dirProject);
				  if(!projectFolder.isDirectory())
				  {
					  success = false;
					  System.out.println("Fehler: Der ausgewählte Speicherort existiert nicht!");
					  // No process is started on this path, so nothing else would re-enable the
					  // buttons.
					  activateButtons();
				  }
				  else
				  {
					  FileFilter fileFilter = new FileFilter() {
						
						@Override
						public boolean accept(File file) {
							return file.isDirectory();
						}
					};
					// Only subdirectories are counted. More than two marks the project as changed
					// and skips validation.
					File[] files = projectFolder.listFiles(fileFilter); 
					if(files.length>2)
					  {
						  System.out.println("Das Projekt wurde verändert, es dürften nur zwei Ordner existieren!");
						  success = false;
						  activateButtons();
					  }
				  }
				  
				  
				  if(success)
				  {
					  if(!dirProject.equals("")){
						  
					 
						  // A trailing slash is added as in StartProcess, e.g. "C:/backup" becomes
						  // "C:/backup/".
						  if(!dirProject.endsWith("/"))
							  dirProject += "/";
						  Runtime		 r		 = null;
						  String		 execString;
						  Process		 p = null;
						  r=Runtime.getRuntime();
						  execString = "java -jar " + System.getProperty("user.dir") + "/webstamp.jar -c verify -dir " + dirProject;
						  p=r.exec(execString);
						  // Here the output timer starts after exec, and its 1000 ms delay covers
						  // adding p to the list.
						  printStreamOutputs();
						  
						  listProcesses.add(p);
						  System.out.println("Der Validierungsvorgang wurde gestartet");
					  }
					  else
					  {
						  System.out.println("Fehler: Um den Validierungsvorgang starten zu können müssen Sie die das Feld für den Speicherort ausfüllen!\n" );
					  }
				  }
			
			  }
			  catch(IOException e1)
			  {
			    e1.printStackTrace();
			    activateButtons();
			  }
			
		}
		
		
	}
/**
 * Start der Sicherung, mit den vorausgewählten Einstellungen
 * 	Schaltet die Buttons auf inaktiv
 * 	startet den Webstamp Prozess
 * 	startet Timer und AusgabePrinter
 */
	class StartProcess implements ActionListener
	{
	  public void actionPerformed(ActionEvent e) 
	  {
		buttonStartValidation.setEnabled(false);
		buttonChooseStorage.setEnabled(false);
		buttonStart.setEnabled(false);
		
	    url = textUrl.getText();
	    storageRoot = textStorageRoot.getText();
	    storageRoot = storageRoot.replace("\\", "/");
	    projectName = textProjectName.getText();
	    // rb starts as an unlabelled button. If nothing in the group is selected, getText() is ""
	    // and the flag stays false.
	    JRadioButton rb = new JRadioButton();
		for (Enumeration<AbstractButton> e1 = buttonGroupExt.getElements(); e1.hasMoreElements();)
		{
			JRadioButton b = (JRadioButton)e1.nextElement();
			if (b.getModel() == buttonGroupExt.getSelection())
				rb = b;
		}
		if(rb.getText().equals("Ja"))
			storeExternalFiles = true;
		else
			storeExternalFiles = false;
		rb = new JRadioButton();
		for (Enumeration<AbstractButton> e1 = buttonGroupText.getElements(); e1.hasMoreElements();)
		{
			JRadioButton b = (JRadioButton)e1.nextElement();
			if (b.getModel() == buttonGroupText.getSelection())
				rb = b;
		}
		if(rb.getText().equals("Ja"))
			storeHTMLFromCSSJS = true;
		else
			storeHTMLFromCSSJS = false;
			
	  try
	  {
	  try
	  {
		  
		  if(!storageRoot.equals("") && !projectName.equals("") ){
			  
		 
		  // Both values end with a slash, e.g. storage "C:\backup" becomes "C:/backup/" and name
		  // "proj" becomes "proj/".
		  if(!storageRoot.endsWith("/"))
			  storageRoot += "/";
		  if(!projectName.endsWith("/"))
			  projectName += "/";
		  Runtime		 r		 = null;
		  String		 execString;
		  Process		 p = null;
		  r=Runtime.getRuntime();
		  // Runtime.exec(String) splits this command at whitespace, so the program folder, the
		  // directory, name and URL must not contain spaces to arrive as single arguments. The flags
		  // become "true" or "false".
		  execString = "java -jar " + System.getProperty("user.dir") + "/webstamp.jar -c store -dir "+storageRoot+" -name "+projectName+" -fetchExtDomains "+storeExternalFiles+" -fetchHTMLScripts "+storeHTMLFromCSSJS+" -url "+url;
		  printStreamOutputs();
		  p=r.exec(execString);
		  
		  listProcesses.add(p);
		  System.out.println("Bitte haben Sie Geduld, der Vorgang kann einige Zeit in Anspruch nehmen\n");
		  }
		  else
		  {
			  System.out.println("Fehler: Um den Sicherungsvorgang starten zu können müssen Sie die alle Formular Felder ausfüllen\n" );
			  activateButtons();
		  }
	  }
	  catch(IOException e1)
	  {
	    e1.printStackTrace();
	    timer.cancel();
	    activateButtons();
	  }
	  }
	  catch(Exception e2)
	  {
	    e2.printStackTrace();
	  }
	  
	  }
	}
	/**
	 * Konstruktor der dafür sorgt, das alle notwendigen Elemente der GUI angeordnet und angezeigt werden.
	 * 
	 * @throws IOException
	 */
	private Main() throws IOException 
	{
		listProcesses = new CopyOnWriteArrayList<Process>();
		// Streams are redirected first, so any message printed while the GUI is built already
		// lands in the console window.
		redirectSystemStreams();
		//Textfelder werden auf standard höhe per SetSize festgelegt, damit sie sich im GridLayout der
	    //Höhe anpassen, (die y breite des Textfeldes wird auf 1 gesetzt.
		textUrl.setSize(100,1);
		textStorageRoot.setSize(150,1);
		panelStorageRoot.setLayout(new GridLayout(1,2));
		buttonChooseStorage.addActionListener(new OpenL()); 
		//Button um Validervorgang zu starten
		buttonStartValidation.addActionListener(new StartValidation());
		panelStorageRoot.add(textStorageRoot);
		panelStorageRoot.add(buttonChooseStorage);	
		textProjectName.setSize(100,1);
		buttonGroupExt.add(radioExt1);
		buttonGroupExt.add(radioExt2);
		buttonGroupText.add(radioText1);
		buttonGroupText.add(radioText2);
		panelExtRadio.add(radioExt1);
		panelExtRadio.add(radioExt2);
		panelTextRadio.add(radioText1);
		panelTextRadio.add(radioText2);

		// Button um Sicherungsprozess zu starten
		buttonStart.addActionListener(new StartProcess());
		outputArea.setColumns(10);
		vp.add(outputArea);
			
		
		// Six rows of label/field pairs. The add calls below must stay in this order to line up
		// each label with its field.
		f.getContentPane().setLayout(new GridLayout(6,2));
		
		f.getContentPane().add(labelUrl);
		f.getContentPane().add(textUrl);
		f.getContentPane().add(labelStorageRoot);
		f.getContentPane().add(panelStorageRoot);
		f.getContentPane().add(labelProjectName);
		f.getContentPane().add(textProjectName);
		f.getContentPane().add(labelExtRadio);
		f.getContentPane().add(panelExtRadio);
		f.getContentPane().add(labelTextRadio);
		f.getContentPane().add(panelTextRadio);
		f.getContentPane().add(buttonStartValidation);
		f.getContentPane().add(buttonStart);
		
		console.getContentPane().add(scrollPane,BorderLayout.CENTER);
		console.setSize(600,400);
		// Closing the console window ends the whole program, not just the console.
		console.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		console.setLocation(0,300);
		
		
		f.setJMenuBar(mb);
		//Menü Einträge
		menueFile.add(menueItemClose);
		menueHelp.add(menueItemShowHelp);
		menueAbout.add(menueItemShowAbout);
		 
		//Menü fürs Hauptmenü
		mb.add(menueFile);
		mb.add(menueHelp);
		mb.add(menueAbout);
		
		menueItemClose.addActionListener(new CloseProgram());
		menueItemShowHelp.addActionListener(new ShowHelp());
		menueItemShowAbout.addActionListener(new ShowAbout());
		console.setVisible(true);
		
		f.setSize(900,350);
		// pack replaces the size set just before with the preferred size of the contents.
		f.pack();
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// Beim Schließen eines der Fenster werden wie über "Programm beenden" die Unterprozesse beendet.
		WindowAdapter closeWindow = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				new CloseProgram().actionPerformed(null);
			}
		};
		f.addWindowListener(closeWindow);
		console.addWindowListener(closeWindow);
		
		f.setVisible(true);
	}

	public static void main(String[] args) throws IOException 
	{
		new Main();
	}
	/**
	 * Text wird an das Textfeld angehängt
	 * 
	 * @param text
	 */
	private void updateTextArea(final String text) {
		  // Output arrives from the timer thread and from listeners, so the append is handed to
		  // the Swing event thread.
		  SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		      outputArea.append(text);
		    }
		  });
	}
	/**
	 * Umlenken der Konsolenausgabe in das Textarea
	 */
	private void redirectSystemStreams() {
		  OutputStream out = new OutputStream() {
		    public void write(int b) throws IOException {
		      // Each single byte becomes one char, so a character written as several bytes arrives
		      // in separate pieces.
		      updateTextArea(String.valueOf((char) b));
		    }

		    public void write(byte[] b, int off, int len) throws IOException {
		      updateTextArea(new String(b, off, len));
		    }

		    public void write(byte[] b) throws IOException {
		      write(b, 0, b.length);
		    }
		  };

		  // Standard output and error both go to the console window. Autoflush makes every println
		  // appear without an explicit flush.
		  System.setOut(new PrintStream(out, true));
		  System.setErr(new PrintStream(out, true));
		}
	/**
	 * Die Ausgaben der Unterprozesse werden alle 100 ms durchgegangen und in der GUI angezeigt, sollte einer der Stoppstrings enthalten sein,
	 * wird der Timer gecancelt und die Buttons aktiviert.
	 */
	private void printStreamOutputs()
	{
		// Each call cancels the previous timer and creates a new one, whose passes read all processes.
		timer.cancel();
		timer = new Timer();
		// The first pass runs after 1000 ms, then every 100 ms. StartProcess calls this before
		// exec, and the delay gives it time to add its process to listProcesses before the first
		// pass reads the list.
		timer.scheduleAtFixedRate(new TimerTask() {
			
		@Override
		public void run() {
		
			for (Process process : listProcesses) {
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
						
				try {
					// readLine blocks until the child writes a line or closes its output. One pass
					// can therefore last the whole run of a process, and a finished process
					// returns null at once.
					while ((line = br.readLine()) != null) {
						System.out.println(line);
						// Any line containing "Fehler" counts as an end marker, so every error
						// line cancels the timer and re-enables the buttons.
						if(line.contains("Alle Daten der ausgewählten Sicherung sind gültig!")//Wenn der Validierungsvorgang erfolgreich abgeschlossen wurde
							|| line.contains("Eine oder mehrere Daten der ausgewählten Sicherung wurden verändert.")//Wenn der Validierungsvorgang veränderte Daten gefunden hat
							|| line.contains("Fehler")//Wenn ein Fehler auftritt
							|| line.contains("Der Sicherungsvorgang ist abgeschlossen") //Wenn der Sicherungsvorgang erfolgreich abgeschlossen wurde
							|| line.contains("Ungültige Parameter Anzahl")) //Wenn die Parameteranzahl ungültig ist
						{
							// Timers created by earlier calls were cancelled when this one was created.
							timer.cancel();//Timer canceln
							Timer activateButtons = new Timer();	//Buttons nach einer Sekunde wieder aktivieren
							activateButtons.schedule(new TimerTask()
							{
								public void run()
								{
									buttonStartValidation.setEnabled(true);
									buttonChooseStorage.setEnabled(true);
									buttonStart.setEnabled(true);
									activateButtons.cancel();
								}
							},1000);
										
						}
					}
					
				} catch (IOException e) {
					System.out.println("GUI ERROR!!");
				}
		
			}
				
		}
		}, 1000, 100);
}
	/**
	 * Aktiviert die Buttons dieser Gui.
	 */
	private void activateButtons()
	{
		buttonStartValidation.setEnabled(true);
		buttonChooseStorage.setEnabled(true);
		buttonStart.setEnabled(true);
	}
}
