/*
 * The page script of the Jira macros: fills the Jira Fields and Jira Field Lists of a page from the data that
 * the Jira Source macros put in their hidden fieldsets (id psit_<source>).
 */
var psitJiraFields = (function ($) {
    var issuesBySource = {}, fieldList;

    // The macros' encodeValue(..., true): spaces became %20, then URL encoding.
    function decode(value) {
        return decodeURIComponent((value || '').replace(/\+/g, ' ')).replace(/%20/g, ' ');
    }

    function sourceId(source) {
        return String(source || '').replace(/[^a-zA-Z0-9]/g, '_');
    }

    function ofSource(source) {
        return function () {
            return sourceId($(this).attr('data-source')) === sourceId(source);
        };
    }

    function issues(source) {
        var id = sourceId(source);
        if (!issuesBySource[id]) {
            issuesBySource[id] = $('#psit_' + id).find('meta[data-issue]').map(function () {
                return JSON.parse(decode($(this).attr('content')));
            }).get();
        }
        return issuesBySource[id];
    }

    function fieldName(id) {
        fieldList = fieldList || JSON.parse(decode($('meta[name=fields]').first().attr('content')) || '[]');
        var field = $.grep(fieldList, function (f) { return f.id === id; })[0];
        return field ? field.name : id;
    }

    function text(value) {
        if (value === null || value === undefined) {
            return '';
        }
        if ($.isArray(value)) {
            return $.map(value, text).join(', ');
        }
        if (typeof value === 'object') {
            return text(value.name || value.value || value.displayName || value.key);
        }
        return String(value);
    }

    function show(element, issue) {
        var $field = $(element), field = $field.attr('data-field');
        $field.html(field === 'issuekey' ? issue.key : text(issue.fields[field]));
        if ($field.attr('data-showfieldname') === 'true') {
            $field.prepend($('<span>').addClass($field.attr('data-cssfieldname')).text(fieldName(field) + ': '));
        }
    }

    // Jira Fields fetched by issue key carry their value.
    $(function () {
        $('.psitJiraField[data-source=None]').each(function () {
            var value = decode($(this).attr('data-value')), fields = {};
            fields[$(this).attr('data-field')] = /^(\{|\[|null$)/.test(value) ? JSON.parse(value) : value;
            show(this, {key: value, fields: fields});
        });
    });

    return {
        // Sets every issue of the source back to what it was at asOf: newest change first, each to its fromString.
        updateFieldHistory: function (source, asOf, done) {
            $.each(issues(source), function (i, issue) {
                var changes = [];
                $.each((issue.changelog || {}).histories || [], function (j, history) {
                    var created = Date.parse(history.created.replace(/([+-]\d\d)(\d\d)$/, '$1:$2'));
                    $.each(created > asOf ? history.items : [], function (k, item) {
                        changes.push({created: created, item: item});
                    });
                });
                changes.sort(function (a, b) { return b.created - a.created; });
                $.each(changes, function (j, change) {
                    issue.fields[change.item.fieldId || change.item.field] = change.item.fromString;
                });
            });
            done();
        },

        // Repeats each list's body once per issue of the source, from startAt (-1: the first), at most maxLimit rows.
        updateFieldLists: function (source, startAt) {
            var start = Math.max(startAt, 0), all = issues(source);
            $('.psitJiraFieldList').filter(ofSource(source)).each(function () {
                var $list = $(this).empty(), body = decode($list.attr('data-body'));
                $.each(all.slice(start, start + parseInt($list.attr('data-maxlimit'), 10)), function (i, issue) {
                    $('<div class="psitJiraFieldRow">').addClass($list.attr('data-css')).attr('data-issue', issue.key)
                        .html(body).appendTo($list);
                });
            });
        },

        // Shows each field of the source: of its row's issue inside a list, else of the source's first issue.
        updateFields: function (source) {
            var all = issues(source);
            $('.psitJiraField').filter(ofSource(source)).each(function () {
                var key = $(this).closest('.psitJiraFieldRow').attr('data-issue');
                var issue = key ? $.grep(all, function (i) { return i.key === key; })[0] : all[0];
                if (issue) {
                    show(this, issue);
                }
            });
        },

        error: function () {
            $('.psitJiraField, .psitJiraFieldList').each(function () {
                var source = $(this).attr('data-source');
                if (source && source !== 'None' && !issues(source).length) {
                    $(this).text("Jira Source '" + source + "' has no data on this page.");
                }
            });
        }
    };
})(jQuery);
