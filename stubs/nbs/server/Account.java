/*
 * Part of a replacement for the NBS book server, which can't be had, for tests and the start
 * command: one account (a registered user or a device) and what its requests create, kept in
 * memory only.
 */
package nbs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Account {
    long uid;
    String name;
    /** null for a device account */
    String password;
    boolean device;
    String nickName = "";
    String email = "";
    String sex = "";
    String avatar = "";
    String mobile = "";
    String created;
    /** time of the last change of the user info (ufut) */
    String modified;
    int balance;
    int coupons;
    /** the first newcomer-task fetch answers 1, later ones 0 */
    boolean taskFetched;
    final Set<String> tasksDone = new HashSet<String>();
    final Set<String> signDays = new LinkedHashSet<String>();
    final Set<String> shareSignDays = new HashSet<String>();
    /** cloud shelf: bsid to the fields the client sent */
    final Map<Long, JsonObject> shelf = new LinkedHashMap<Long, JsonObject>();
    final Set<String> collections = new LinkedHashSet<String>();
    final List<String> searchWords = new ArrayList<String>();
    final List<JsonObject> suggestions = new ArrayList<JsonObject>();
    final List<JsonObject> trades = new ArrayList<JsonObject>();
    final List<JsonObject> payChannels = new ArrayList<JsonObject>();
    /** bought chapters as "bookId:oid"; only NBSServer.markPurchased adds to it */
    final Set<String> purchases = new HashSet<String>();
    /** books whose batch purchase the user asked to remember */
    final Set<String> remember = new HashSet<String>();
    final Set<String> autoBuyBooks = new HashSet<String>();
    final Set<String> doneActivities = new HashSet<String>();
}
