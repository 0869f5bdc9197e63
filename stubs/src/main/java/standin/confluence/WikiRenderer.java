// Stand-in for Confluence's wiki renderer (not rebuilt): HTML-escapes the text, turns [text|url] into a link
// and {code:title=T}...{code} into Confluence's code-panel markup.
package standin.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WikiRenderer implements XhtmlContent {
    private static final Pattern CODE = Pattern.compile("\\{code:title=([^}]*)\\}(.*?)\\{code\\}", Pattern.DOTALL);

    /**
     * The context and migrationExceptions are ignored; no exception is ever added to the list.
     */
    public String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationExceptions) {
        String html = CODE.matcher(HtmlUtil.htmlEncode(wiki)).replaceAll(code -> Matcher.quoteReplacement(
                "<div class=\"code panel pdl conf-macro output-block\" data-hasbody=\"true\" data-macro-name=\"code\" style=\"border-width: 1px;\">"
                + "<div class=\"codeHeader panelHeader pdl\" style=\"border-bottom-width: 1px;\"><b>" + code.group(1) + "</b></div>"
                + "<div class=\"codeContent panelContent pdl\">\n<pre class=\"syntaxhighlighter-pre\" data-syntaxhighlighter-params="
                + "\"brush: java; gutter: false; theme: Confluence\" data-theme=\"Confluence\">" + code.group(2) + "</pre>\n</div></div>"));
        return html.replaceAll("\\[([^|\\]]*)\\|([^\\]]*)\\]", "<a href=\"$2\">$1</a>");
    }
}
