package tv.sylatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ListMenu;
import unnamed.Screen;

/** A form: a text field edited in the TextBox "Ввод" (Cancel keeps, OK writes), a choice group, a switch, then the submit button. */
public class FormTest {
    @Test
    public void fillAndSubmitTheForm() throws Exception {
        Phone.startAtGrid();
        Phone.openTile('5', "Иван");
        ListMenu form = Screen.display.menu;
        Phone.choose("Иван");
        Phone.textBox("Пётр", "Отмена");
        assertEquals("Иван", form.getItemText(1));
        Phone.key('7');
        Phone.textBox("Пётр", "OK");
        assertEquals("Пётр", form.getItemText(1));
        Phone.choose("Петербург");
        Phone.choose("Подписаться на новости");
        Phone.choose("декабрь"); // the page's last item: its twenty items fill the arrays they start with
        Phone.choose("Отправить");
        Phone.waitText("Получено:");
        // the fields in page order, then the button's hidden parameters
        assertTrue(Phone.request("DoActionOnPage.php").params.toString()
                .endsWith(", action=feedback, name=Пётр, city=spb, subscribe=0, month=12, form=1005, topic=traffic}"));
        assertTrue(Phone.menuText().indexOf("name: Пётр") >= 0);
    }
}
