// Stand-in for the absent com.aapeli framework: the game's server client. No server is rebuilt: sign-in, top lists,
// personal scores and user data are kept in a plain-text file named by the applet parameter "serverdata"
// (default server-data.txt), one record a line, fields separated by '|':
//   session|<session>|<nick>|<user data>                      a registered player who may sign in with that session
//   score|<list>|<nick>|<score>|<col,col,...>|<client data>   the player's best score on a top list
//   product|<name>|<price>                                     a price in the credit shop (0 when not listed)
// Purchases are always answered unpaid; badges are not kept.
package com.aapeli.singleclient;

import com.aapeli.applet.AApplet;
import com.aapeli.client.Badge;
import com.aapeli.client.PersonalScoreUnit;
import com.aapeli.credit.Product;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SingleClient {

    private final File file;
    private final List records = new ArrayList();
    private String nick;
    private String[] account;

    public SingleClient(AApplet applet, SingleGame game, String gameName, int version, String[] topListNames) {
        String name = applet.getParameter("serverdata");
        file = new File(name != null ? name : "server-data.txt");
    }

    /** Reads the data file; 1 when it can be read (a missing file is an empty one). */
    public synchronized int connect(boolean hasSession) {
        records.clear();
        if (!file.exists()) return 1;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                records.add(line.split("\\|", -1));
            }
            reader.close();
            return 1;
        } catch (IOException e) {
            return 20;
        }
    }

    /** 1 when the data file names the session, 30 when it does not. */
    public synchronized int loginAsRegistered(String session) {
        String[] record = find("session", session, null);
        if (record == null || record.length < 4) return 30;
        account = record;
        nick = record[2];
        return 1;
    }

    public synchronized int autoLoginAsGuest() {
        nick = "~guest" + (int) (Math.random() * 10000);
        return 1;
    }

    public synchronized boolean isRegistered() {
        return account != null;
    }

    public synchronized String getNick() {
        return nick;
    }

    public String getBitmapUrlSmall() {
        return null;
    }

    public synchronized String getUserData() {
        return account == null || account[3].length() == 0 ? null : account[3];
    }

    public synchronized void setUserData(String data) {
        account[3] = data;
        save();
    }

    public void enableAutoPopups() {
    }

    public void quit() {
    }

    public void gameStarted() {
    }

    public void gameNormallyFinished() {
    }

    /** The list's best count rows, highest score first. */
    public synchronized TopListUnit[] getTopListUnits(String list, int count) {
        List rows = sorted(list);
        TopListUnit[] units = new TopListUnit[Math.min(count, rows.size())];
        for (int i = 0; i < units.length; i++) {
            String[] row = (String[]) rows.get(i);
            units[i] = new TopListUnit(row[2], row[4].split(",", -1));
        }
        return units;
    }

    /** Keeps the score when it is the player's best; result[1] is then its rank from 0, else -1. */
    public synchronized int[] addScore(String list, long score, String[] columns, String check, String clientData) {
        String[] row = find("score", list, nick);
        if (row != null && Long.parseLong(row[3]) >= score) return new int[] {1, -1};
        if (row != null) records.remove(row);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < columns.length; i++) {
            joined.append(i > 0 ? "," : "").append(columns[i]);
        }
        row = new String[] {"score", list, nick, String.valueOf(score), joined.toString(), clientData};
        records.add(row);
        save();
        return new int[] {1, sorted(list).indexOf(row)};
    }

    public synchronized PersonalScoreUnit getPersonalScore(String list) {
        String[] row = find("score", list, nick);
        return row == null ? null : new PersonalScoreUnit(row[5]);
    }

    public void awardBadge(String name) {
    }

    public void awardBadges(String name, int value, int level) {
    }

    public Badge getBadge(String name) {
        return null;
    }

    public synchronized Product getProduct(String name) {
        String[] record = find("product", name, null);
        return new Product(record == null ? 0 : Integer.parseInt(record[2]));
    }

    public Product getProductForAnyOne(String name) {
        return getProduct(name);
    }

    /** Nothing is ever paid here. */
    public int buyProduct(Product product) {
        return 0;
    }

    public void refreshCredits() {
    }

    private String[] find(String kind, String key, String player) {
        for (int i = 0; i < records.size(); i++) {
            String[] record = (String[]) records.get(i);
            if (record.length > 2 && record[0].equals(kind) && record[1].equals(key) && (player == null || record[2].equals(player))) {
                return record;
            }
        }
        return null;
    }

    private List sorted(String list) {
        List rows = new ArrayList();
        for (int i = 0; i < records.size(); i++) {
            String[] record = (String[]) records.get(i);
            if (record.length > 5 && record[0].equals("score") && record[1].equals(list)) {
                int at = 0;
                while (at < rows.size() && Long.parseLong(((String[]) rows.get(at))[3]) >= Long.parseLong(record[3])) at++;
                rows.add(at, record);
            }
        }
        return rows;
    }

    private void save() {
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            for (int i = 0; i < records.size(); i++) {
                writer.println(String.join("|", (String[]) records.get(i)));
            }
            writer.close();
        } catch (IOException e) {
            System.err.println("Cannot write " + file + ": " + e);
        }
    }
}
