/*
 * Calls DownloadAndSanitizeApplicationTask.doInBackground synchronously on a file: URL. The test
 * checks how the task filters a downloaded application by the current user's groups, by mobile
 * display and by guest mode. The first run, on an empty file, must store nothing. The second run
 * uses lenient JSON (unquoted keys, single quotes) and checks the kept components, nested
 * children, menus, colours and lookup maps. The stored application is written back through
 * GsonHelper and parsed again to show it still parses. The last run repeats in guest mode.
 */
package co.pritavio.androidcore.view.login;

import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;

import co.pritavio.androidcore.*;
import co.pritavio.androidcore.model.*;
import co.pritavio.androidcore.model.component.*;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.ApplicationVersion;
import co.pritavio.androidcore.model.user.User;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadAndSanitizeApplicationTaskTest extends AppTestCase {
    /**
     * Joins the simple class names with spaces, so one string comparison checks both the types and
     * their order.
     */
    static String kinds(List<Component> l) {
        return l.stream().map(c -> c.getClass().getSimpleName()).collect(joining(" "));
    }

    @Test
    public void keepsWhatTheGroupsSeeOnMobileAndStoresItReadable() throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        User user = new User();
        user.group_ids = List.of("g");
        prefs.setUser(user);
        File f = File.createTempFile("app", ".json");
        ApplicationVersion v = new ApplicationVersion();
        v.url = f.toURI().toString();
        Consumer<Boolean> run = guest -> new DownloadAndSanitizeApplicationTask(prefs.mContext, guest).doInBackground(v);
        run.accept(false);
        // An empty download stores no application.
        assertNull(prefs.getApplication());
        Files.writeString(f.toPath(), "{theme:{primary_color:'#a1f'},pages:[{id:p,groups:[g],components:[{key:markdown},"
                + "{key:image,groups:[],display:all},{key:video,groups:[''],display:mobile},{key:hero,groups:[g],display:web},"
                + "{key:carousel,groups:[x]},{key:componentcollection,groups:[g],fields:{components:[{key:link,groups:[x]},"
                + "{key:file}]}},{key:linkcollection,fields:{links:[{key:markdown,display:web},{key:email}]}},{key:pagelink},"
                + "{key:childrencollection},{key:link},{key:phone},{key:zzz},{},{key:HERO,fields:{component:{key:carousel,"
                + "fields:{items:[{fields:{link:{key:pagelink}}}]}}}}]},{id:q,groups:[x]},{id:all,groups:[all]}],structures:["
                + "{id:m1,pages:[q,n,p,all],color:'#123',children:[{id:c1,pages:[q]},{id:c2,pages:[all]}]},"
                + "{id:m2,pages:[q],children:[{id:c3,pages:[all]}]}]}");
        run.accept(false);
        GsonHelper g = GsonHelper.getInstance();
        Application a = g.getObjectFromJson(g.getJsonFromObject(prefs.getApplication(), Application.class), Application.class);
        List<Component> p = a.pageMap.get("p").components;
        Menu m = a.structures.get(0);
        // Kept: markdown, image (empty groups, display all), video (display mobile), the
        // collections, pagelink, children, link and phone (both parsed to Link) and uppercase
        // HERO. Dropped: hero shown only on the web, carousel for group x, the unknown key and the
        // keyless entry. That leaves 10.
        assertEquals("Markdown Image Video ComponentCollection LinkCollection PageLink ChildrenCollection Link Link Hero", kinds(p));
        // Nested lists are filtered too: the link for group x and the markdown shown on the web
        // are removed, and file and email become Link.
        assertEquals("Link|Link", kinds(((ComponentCollection) p.get(3)).fields.components) + "|" + kinds(((LinkCollection) p.get(4)).fields.links));
        // A page link nested inside a hero's carousel item survives with its type.
        assertTrue(((Carousel) ((Hero) p.get(9)).fields.component).fields.items.get(0).fields.link instanceof PageLink);
        // m2 is dropped because its only page, q, is hidden, even though its child points at
        // "all". m1's page is the first visible one of [q, n, p, all]: q is hidden and n doesn't
        // exist, so it is p. Of m1's children only c2 stays. Three-digit colours expand: #123
        // becomes #112233.
        assertEquals("1 p #112233 1c2 #aa11ff", a.structures.size() + " " + m.page + " " + m.color + " "
                + m.children.size() + m.children.get(0).id + " " + a.theme.primary_color);
        // The map holds only the surviving menus and children.
        assertEquals(Set.of("m1", "c2"), a.structureMap.keySet());
        run.accept(true);
        a = prefs.getApplication();
        // As a guest, the user's group g no longer applies, so the component collection for g
        // goes: 10 becomes 9.
        assertEquals(9, a.pageMap.get("p").components.size());
        // In guest mode m1's first visible page becomes "all", because p needs group g.
        assertEquals("1 all", a.structures.size() + " " + a.structures.get(0).page);
    }
}
