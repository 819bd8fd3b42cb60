/*
 * Runs a server-driven dialog over network channel 0 on a background thread, where each response
 * decides the next screen and what the next request will carry. start launches run on a worker
 * thread. commandAction passes the user's chosen command back into start, so every form that run
 * builds leads to another request. The commands, parameter strings, list entries and upload flag
 * stay in fields between rounds. worker doubles as a busy flag and is cleared when run finishes.
 */
package com.elrivan.midlet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.elrivan.core.Interpreter;

public class NetworkTask
  implements Runnable, CommandListener
{
  private Form waitForm;
  private Alert errorAlert;
  private Form resultForm;
  private ChoiceGroup choiceGroup;
  private TextField textField;
  private StringItem statusItem;
  private Command primaryCommand;
  private Command secondaryCommand;
  /**
   * Alternates label and parameter strings: an even index holds a label and the next odd index
   * holds that entry's parameters.
   */
  private Vector listItems;
  private String defaultParams;
  private String extraParams;
  /**
   * Set by an UPLOAD response; the next secondary command then sends the interpreter's program
   * instead of text.
   */
  private boolean uploading = false;
  /**
   * Non-null while a request is in flight; start ignores calls during that time, dropping their
   * arguments rather than queuing them.
   */
  private Thread worker = null;
  private Main midlet;
  private Interpreter interpreter;
  private Command pendingCommand;

  public NetworkTask()
  {
    // Built once and shown at the start of every request.
    this.waitForm = new Form("Network");
    this.waitForm.append(new StringItem("", "Please wait - accessing Network"));
  }

  public void start(Main midlet, Interpreter interpreter, Command pendingCommand)
  {
    if (this.worker == null)
    {
      this.midlet = midlet;
      this.interpreter = interpreter;
      this.pendingCommand = pendingCommand;
      this.worker = new Thread(this);
      this.worker.start();
    }
  }

  public void commandAction(Command cmd, Displayable d)
  {
    // Reuses the midlet and interpreter from the first start; run matches cmd against the current
    // commands by identity.
    start(this.midlet, this.interpreter, cmd);
  }

  public void run()
  {
    // Used only in the connection-failure message; the request actually goes to the string built
    // in sb.
    String url = "http://www.basic-server.example/servlet/BasicServer";
    boolean sendHeader = false;
    this.errorAlert = null;

    this.midlet.display.setCurrent(this.waitForm);

    StringBuffer sb = new StringBuffer();
    if (this.pendingCommand != null)
    {
      if (this.pendingCommand == this.secondaryCommand)
      {
        sb.append(this.extraParams);
        if (this.choiceGroup != null)
        {
          // The index is -1 when nothing is selected, and then only extraParams is sent. Selecting
          // entry 1 appends the string at element 3.
          int i = this.choiceGroup.getSelectedIndex();
          if (i >= 0)
          {
            // list entries are stored as (label, parameters) pairs
            String s = (String)this.listItems.elementAt(i * 2 + 1);
            sb.append(s);
          }
        }
      }
      else if (this.pendingCommand == this.primaryCommand)
      {
        sb.append(this.defaultParams);
      }
    }
    // The request is empty when there is no pending command, when the command matches neither
    // current one (for example a stale one from an earlier form), or when the stored parameter
    // strings are empty. In those cases it falls back to the serial-number request with a property
    // header.
    if (sb.length() == 0)
    {
      sendHeader = true;
      sb.append("http://www.basic-server.example/servlet/BasicServer?serialnumber=" + this.midlet.regName);
    }

    DataOutput out = null;
    try
    {
      this.midlet.openChannel(0, sb.toString(), false);

      out = this.midlet.openOutput(0);

      if (sendHeader)
      {
        // writeChars writes each char as two bytes, high byte first, so the header is not ASCII.
        out.writeChars("MBVersion=Mobile BASIC 1.5\n");
        out.writeChars(new StringBuffer().append("microedition.platform=").append(System.getProperty("microedition.platform")).append("\n").toString());
        out.writeChars(new StringBuffer().append("microedition.configuration=").append(System.getProperty("microedition.configuration")).append("\n").toString());
        out.writeChars(new StringBuffer().append("microedition.profiles=").append(System.getProperty("microedition.profiles")).append("\n").toString());
        out.writeChars(new StringBuffer().append("microedition.locale=").append(System.getProperty("microedition.locale")).append("\n").toString());
        out.writeChars(new StringBuffer().append("microedition.encoding=").append(System.getProperty("microedition.encoding")).append("\n").toString());
      }
      if (this.pendingCommand == this.secondaryCommand)
      {
        if (this.uploading)
          Interpreter.saveProgram(out, 0, 65535, false);
        else if (this.textField != null)
          out.write(this.textField.getString().getBytes());
      }
      // Input widgets are reset before the response is read, so each round starts with no stale
      // field or choice group.
      this.resultForm = new Form("Network");
      this.uploading = false;
      this.textField = null;
      this.choiceGroup = null;

      DataInput in = this.midlet.openInput(0);

      // response header: id, action, two command labels with their parameters
      String id = Interpreter.readLine(in);
      // Any other first line becomes an IOException and is reported as "I/O Error".
      if (!id.startsWith("Mobile BASIC"))
        throw new IOException("");
      String command = Interpreter.readLine(in);
      String primaryCommandString = Interpreter.readLine(in);
      this.defaultParams = Interpreter.readLine(in);
      String secondaryCommandString = Interpreter.readLine(in);
      this.extraParams = Interpreter.readLine(in);

      // New command objects are created each round, so commands from earlier forms no longer match
      // in the next run.
      this.primaryCommand = new Command(primaryCommandString, Command.BACK, 2);
      this.secondaryCommand = new Command(secondaryCommandString, Command.OK, 2);
      this.resultForm.addCommand(this.primaryCommand);
      this.resultForm.addCommand(this.secondaryCommand);
      this.resultForm.setCommandListener(this);
      // EXIT and DOWNLOAD go straight to the terminal without showing resultForm; the finally
      // block still closes the channel before returning.
      if (command.compareTo("EXIT") == 0)
      {
        this.midlet.display.setCurrent(this.midlet.terminal);
        this.worker = null;
        return;
      }
      if (command.compareTo("DOWNLOAD") == 0)
      {
        // Clears the current program, then reads the rest of the response as the new program.
        Interpreter.newProgram();
        Interpreter.loadProgram(in);
        this.midlet.display.setCurrent(this.midlet.terminal);
        this.worker = null;
        return;
      }

      if (command.compareTo("UPLOAD") == 0)
      {
        String text = Interpreter.readLine(in);
        this.statusItem = new StringItem("", text);
        this.resultForm.append(this.statusItem);
        this.uploading = true;
      }
      else if (command.compareTo("EDIT") == 0)
      {
        String label = Interpreter.readLine(in);
        String txt = Interpreter.readLine(in);
        String lenStr = Interpreter.readLine(in);
        // A non-numeric length throws NumberFormatException, which the generic catch reports by
        // its class name.
        int len = Integer.parseInt(lenStr);
        this.textField = new TextField(label, txt, len, TextField.ANY);
        this.resultForm.append(this.textField);
      }
      else if (command.compareTo("PASSWORD") == 0)
      {
        String label = Interpreter.readLine(in);
        String txt = Interpreter.readLine(in);
        String lenStr = Interpreter.readLine(in);
        int len = Integer.parseInt(lenStr);
        this.textField = new TextField(label, txt, len, TextField.PASSWORD);
        this.resultForm.append(this.textField);
      }
      else if (command.compareTo("SERIALNUMBER") == 0)
      {
        // The new serial number is kept in memory even if saving the configuration fails, because
        // that failure is ignored.
        this.midlet.regName = Interpreter.readLine(in);
        try
        {
          this.midlet.saveConfig();
        }
        catch (IOException ex)
        {
        }
        String text = Interpreter.readLine(in);
        this.statusItem = new StringItem("", text);
        this.resultForm.append(this.statusItem);
      }
      else if (command.compareTo("VIEW") == 0)
      {
        String label = Interpreter.readLine(in);
        String txt = Interpreter.readLine(in);
        this.statusItem = new StringItem(label, txt);
        this.resultForm.append(this.statusItem);
      }
      else if (command.compareTo("LIST") == 0)
      {
        String label = Interpreter.readLine(in);
        this.listItems = Interpreter.readList(in);
        // When readList returns null, no choice group is shown, and a later secondary command
        // sends extraParams alone.
        if (this.listItems != null)
        {
          this.choiceGroup = new ChoiceGroup(label, Choice.EXCLUSIVE);
          for (int index = 0; index < this.listItems.size(); index += 2)
            this.choiceGroup.append((String)this.listItems.elementAt(index), null);
          this.resultForm.append(this.choiceGroup);
        }
      }
    }
    catch (ConnectionNotFoundException ex)
    {
      // ConnectionNotFoundException is an IOException, so this handler must come before the
      // general I/O one.
      this.errorAlert = new Alert("Network Error", "Failed to connect to " + url, null, AlertType.ERROR);
    }
    catch (IOException ex)
    {
      this.errorAlert = new Alert("Network Error", "I/O Error", null, AlertType.ERROR);
    }
    catch (Exception e)
    {
      this.errorAlert = new Alert("Network Error", e.getClass().getName(), null, AlertType.ERROR);
    }
    finally
    {
      try
      {
        // Closing runs on every path; if it fails, its alert replaces any earlier one.
        this.midlet.closeChannel(0);
      }
      catch (Exception e)
      {
        this.errorAlert = new Alert("Network Error", e.getClass().getName(), null, AlertType.ERROR);
      }
    }
    if (this.errorAlert != null)
    {
      this.errorAlert.setTimeout(Alert.FOREVER);
      // The alert stays up until dismissed, then the terminal is shown.
      this.midlet.display.setCurrent(this.errorAlert, this.midlet.terminal);
    }
    else
    {
      this.midlet.display.setCurrent(this.resultForm);
    }
    // Cleared last so that start accepts the next command.
    this.worker = null;
  }
}
