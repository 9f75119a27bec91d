/*
 * Serializable data holder for an application: name, texts, theme, legal links, home pages, and
 * its menus and pages held both as lists and as string-keyed maps. Nothing here keeps the lists
 * and maps in step, so whoever fills them must.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application implements Serializable {
    public String name;
    public String about;
    public String home;
    public List<String> homePages = new ArrayList<>();
    public Theme theme;
    public String privacy_policy_url;
    public String terms_of_use_url;

    public Map<String, Menu> structureMap = new HashMap<>();
    public Map<String, Page> pageMap = new HashMap<>();
    public Map<String, String> pageIdtoMenuId = new HashMap<>();

    public List<Menu> structures = new ArrayList<>();
    public List<Page> pages = new ArrayList<>();

}
