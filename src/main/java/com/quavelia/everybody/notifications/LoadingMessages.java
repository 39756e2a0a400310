/*
 * Supplies short, playful status phrases in one of five hardcoded lists and returns them in random
 * order. The list is chosen by the device locale reported by MiscUtils.getLocale.
 * localizedMessages is the only public entry point, and each private builder makes a new ArrayList
 * on every call. So each caller gets its own list, and no state is kept between calls. English is
 * both the explicit choice for "en" and the fallback for any language that is not matched.
 */
package com.quavelia.everybody.notifications;

import android.content.Context;

import com.quavelia.everybody.sync.MiscUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Stateless holder: every member is static and there are no fields, so the class is never
 * instantiated to be used.
 */
public class LoadingMessages {

    /**
     * Builds the English list of 38 phrases. localizedMessages always calls this first, so English
     * is what survives when no other branch replaces it, for example for a German or French
     * locale.
     */
    private static ArrayList<String> englishMessages() {
        // A new list on every call means the shuffle in localizedMessages never reorders a list
        // another caller is holding.
        ArrayList<String> messages = new ArrayList<>();

        messages.add("…asking around taverns…");
        messages.add("…btw. I'd better remember faces…");
        messages.add("…wiping dust off the white pages…");
        messages.add("…scrolling dusty directories…");
        messages.add("…inventing nicknames…");
        messages.add("…looking for Sarah Connors…");
        messages.add("…updating citizen list…");
        messages.add("…studying the population census…");
        messages.add("…you know a lot of people, right?");
        messages.add("…making sudoku out of this number…");
        messages.add("…studying facebook profiles…");
        messages.add("…adding funny nicknames…");
        messages.add("…separating even from odd…");
        messages.add("…sorting Annas per height…");
        messages.add("…this is some serious search…");
        messages.add("…searching for rare names…");
        messages.add("…hacking telco operators…");
        messages.add("…randomizing surnames…");
        messages.add("…asking around neighborhood…");
        messages.add("…recycling yellow pages…");
        messages.add("…scrolling old diaries…");
        messages.add("…consulting with shaman…");
        messages.add("…hiring hackers around the world…");
        messages.add("…scaning business cards…");
        messages.add("…surveying pensioners…");
        messages.add("…surfing the net…");
        messages.add("…surfing the dark web…");
        messages.add("…this is really hard number…");
        messages.add("…playing Scrabble…");
        messages.add("…shazaming the song…");
        messages.add("…creating crosswords…");
        messages.add("…shredding yellow pages…");
        messages.add("…making up baby names…");
        messages.add("…loading Chinese letters…");
        messages.add("…counting Johns…");
        messages.add("…replacing all A with O…");
        messages.add("…consulting with Zoltar…");
        messages.add("…chatting with other AIs…");

        return messages;
    }

    /**
     * Picks a list by language and, for Serbian only, by country, then shuffles it in place before
     * returning it. Trace for sr_ME: the language is not "en", then "sr" matches and Serbian is
     * built, then the country "ME" swaps in the Montenegrin list. For sr_RS the Serbian list
     * stays, and for de_DE the English list stays. List lengths differ by locale (38 English, 52
     * Serbian, 50 Montenegrin, 49 Bosnian, 24 Polish), so callers cannot assume a fixed size.
     */
    public static ArrayList<String> localizedMessages(Context context) {
        // The locale comes from the app's helper rather than from Context resources directly, so
        // the choice follows whatever that helper reports.
        Locale currentLocale = MiscUtils.getLocale(context);

        // The English list is built up front even when a later branch discards it. This keeps
        // English as the default without an extra else branch.
        ArrayList<String> messages = englishMessages();
        // Locale.getLanguage() gives a lowercase code such as "en". The prefix test also accepts
        // any longer code starting with these letters, so it is not strictly an equality check.
        if (!currentLocale.getLanguage().startsWith("en")) {
            // The branches are mutually exclusive and are tested in order: Serbian, then Bosnian,
            // then Polish. A language matching none of them leaves the English list in place.
            if (currentLocale.getLanguage().startsWith("sr")) {
                messages = serbianMessages();
                // The country test sits inside the Serbian branch only, so "bs_ME" still gets
                // Bosnian. A language-only locale has an empty country, which fails this test and
                // keeps the Serbian list.
                if (currentLocale.getCountry().startsWith("ME")) {
                    // The Serbian list built just above is discarded; for this locale the
                    // Montenegrin list fully replaces it rather than being merged with it.
                    messages = montenegrinMessages();
                }
            } else if (currentLocale.getLanguage().startsWith("bs")) {
                messages = bosnianMessages();
            } else if (currentLocale.getLanguage().startsWith("pl")) {
                messages = polishMessages();
            }
        }
        if (messages != null) {
            // Collections.shuffle reorders the list in place with its default random source, so
            // two calls usually return different orders. The returned list is the same object that
            // was shuffled.
            Collections.shuffle(messages);
        }

        // The list is mutable and owned by the caller; changing it does not affect later calls,
        // because each call builds a new one.
        return messages;
    }

    /**
     * Builds the Serbian list of 52 phrases, all in Latin script. It is used for any "sr" locale
     * whose country does not start with "ME".
     */
    private static ArrayList<String> serbianMessages() {
        // Kept separate from the Montenegrin and Bosnian builders even though many phrases match.
        // A phrase changed here is not changed in those lists.
        ArrayList<String> messages = new ArrayList<>();

        messages.add("…razvrstavam lične karte bez čipa…");
        messages.add("…prva komšinica ne zna, tražim dalje…");
        messages.add("…raspitujem se po lokalnim kafanama…");
        messages.add("…recikliram studentske spiskove…");
        messages.add("…inače, mnogo bolje pamtim lica…");
        messages.add("…skidam paučinu sa belih strana…");
        messages.add("…prelistavam prašnjave imenike…");
        messages.add("…izmišljam nadimke za majstore…");
        messages.add("…randomizujem biračke spiskove…");
        messages.add("…tražim Sare Konor za drugara…");
        messages.add("…ažuriram spiskove penzionera…");
        messages.add("…proučavam popis stanovništva…");
        messages.add("…baš poznaješ mnogo ljudi, zar ne?");
        messages.add("…igram se sa slovima iz supe…");
        messages.add("…raspitujem se kod komšinica…");
        messages.add("…pravim sudoku od ovog broja…");
        messages.add("…proučavam facebook profile…");
        messages.add("…izmišljam smešne nadimke…");
        messages.add("…upoređujem parne i neparne…");
        messages.add("…sortiram Jelene po visini…");
        messages.add("…sortiram Ane po boji kose…");
        messages.add("…ovo će biti ozbiljna pretraga…");
        messages.add("…raspitujem se na trafici…");
        messages.add("…pretražujem retka imena…");
        messages.add("…hakujem telko operatere…");
        messages.add("…čekam izvod iz opštine…");
        messages.add("…randomizujem prezimena…");
        messages.add("…raspitujem se po kraju…");
        messages.add("…recikliram žute strane…");
        messages.add("…proveravam prezimena na ić…");
        messages.add("…listam stare rokovnike…");
        messages.add("…konsultujem se sa šamanom…");
        messages.add("…prebrojavam Petroviće…");
        messages.add("…prebrojavam Markoviće…");
        messages.add("…angažujem hakere po svetu…");
        messages.add("…imam reč od 10 slova…");
        messages.add("…skeniram vizit karte…");
        messages.add("…anketiram penzionere…");
        messages.add("…kad nađem broj, častiš…");
        messages.add("…vraćam kvačice na C…");
        messages.add("…surfujem internetom…");
        messages.add("…tražim po dark webu…");
        messages.add("…uh, baš težak neki broj…");
        messages.add("…reševam ukrštenice…");
        messages.add("…nosim tetki lek…");
        messages.add("…šazamujem pesmu…");
        messages.add("…Ema, Ena, Ela…");
        messages.add("…obilazim parohiju…");
        messages.add("…gledam u pasulj…");
        messages.add("…gledam u kafu…");
        messages.add("…smišljam imena za bebe…");
        messages.add("…učitavam kineska slova…");

        return messages;
    }

    /**
     * Builds the Polish list of 24 phrases, the shortest of the five lists, chosen for any
     * language code starting with "pl".
     */
    private static ArrayList<String> polishMessages() {
        ArrayList<String> messages = new ArrayList<>();

        messages.add("…o, wreszcie mam cos do roboty…");
        messages.add("…chwileczke, konsultuje z babcia…");
        messages.add("…analizuje wszystkie znaki na niebie");
        messages.add("…zrób szybko trzy przysiady…");
        messages.add("…ukladam tarota…");
        messages.add("…zaraz, gdzies to mam zapisane…");
        messages.add("…daj mi chwile, kontaktuje sie z FBI");
        messages.add("…czekaj, wezme ksiazke telefoniczna…");
        messages.add("…o, milo ze pytasz - juz Ci mówie…");
        messages.add("…momencik, to musi gdzies tu byc…");
        messages.add("…kurcze, niech sobie przypomne…");
        messages.add("…czekam na info zwrotne z CIA…");
        messages.add("…chwileczke, robie co moge…");
        messages.add("…poczekaj, pytam sasiadke…");
        messages.add("…przeszukuje internety…");
        messages.add("…sprawdzam liste VIP…");
        messages.add("…sprawdzam baze NSA…");
        messages.add("…wertuje notes…");
        messages.add("…licząc Nowaka…");
        messages.add("…uporządkowanie Wójcika…");
        messages.add("…ilu Kowalczyków tam jest…");
        messages.add("…zhakowałem operatorów telco…");
        messages.add("…losowe nazwy…");
        messages.add("…rozmawiam z innymi AI…");

        return messages;
    }

    /**
     * Builds the Bosnian list of 49 phrases for any "bs" locale. Many entries parallel the Serbian
     * ones with different word forms, and a few Serbian phrases have no Bosnian counterpart.
     */
    private static ArrayList<String> bosnianMessages() {
        // Like every builder here, this returns a new list. Editing one locale's phrases therefore
        // never needs to keep the other lists in step, but any shared phrase must be updated in
        // each list by hand.
        ArrayList<String> messages = new ArrayList<>();

        messages.add("…razvrstavam osobne iskaznice…");
        messages.add("…prva susjetka ne zna, tražim dalje…");
        messages.add("…raspitujem se po lokalnim kafanama…");
        messages.add("…recikliram studentske popise…");
        messages.add("…inače, mnogo bolje pamtim lica…");
        messages.add("…skidam paučinu sa bijelih strana…");
        messages.add("…prelistavam prašnjave imenike…");
        messages.add("…izmišljam nadimke za majstore…");
        messages.add("…randomiziram biračke spiskove…");
        messages.add("…tražim Sare Konor za prijatelja…");
        messages.add("…ažuriram spiskove penzionera…");
        messages.add("…proučavam popis stanovništva…");
        messages.add("…baš poznaješ mnogo ljudi, zar ne?");
        messages.add("…igram se sa slovima iz juhe…");
        messages.add("…raspitujem se kod susjetki…");
        messages.add("…pravim sudoku od ovog broja…");
        messages.add("…proučavam facebook profile…");
        messages.add("…izmišljam smiješne nadimke…");
        messages.add("…upoređujem parne i neparne…");
        messages.add("…sortiram Jelene po visini…");
        messages.add("…sortiram Ane po boji kose…");
        messages.add("…ovo će biti ozbiljna pretraga…");
        messages.add("…raspitujem se na trafici…");
        messages.add("…pretražujem rijetka imena…");
        messages.add("…hakujem telko operatere…");
        messages.add("…čekam izvod iz općine…");
        messages.add("…randomiziram prezimena…");
        messages.add("…raspitujem se po kraju…");
        messages.add("…recikliram žute strane…");
        messages.add("…listam stare planere…");
        messages.add("…konsultujem se sa šamanom…");
        messages.add("…angažujem hakere po svijetu…");
        messages.add("…imam riječ od 10 slova…");
        messages.add("…skeniram posjetnice…");
        messages.add("…anketiram penzionere…");
        messages.add("…kad nađem broj, častiš…");
        messages.add("…vraćam kvačice na C…");
        messages.add("…surfujem internetom…");
        messages.add("…tražim po dark webu…");
        messages.add("…uh, baš težak neki broj…");
        messages.add("…rješavam ukrštenice…");
        messages.add("…nosim tetki lijek…");
        messages.add("…šazamujem pjesmu…");
        messages.add("…Ema, Ena, Ela…");
        messages.add("…obilazim parohiju…");
        messages.add("…gledam u pasulj…");
        messages.add("…gledam u kavu…");
        messages.add("…smišljam imena za bebe…");
        messages.add("…učitavam kineska slova…");

        return messages;
    }

    /**
     * Builds the Montenegrin list of 50 phrases, reached only through the Serbian branch when the
     * country starts with "ME". It mostly mirrors the Serbian list, with some different spellings
     * and a few entries dropped.
     */
    private static ArrayList<String> montenegrinMessages() {
        // A new list per call, as in the other builders. The Serbian list built before this one is
        // simply dropped, so the only cost is building two lists for this locale.
        ArrayList<String> messages = new ArrayList<>();

        messages.add("…razvrstavam lične karte bez čipa…");
        messages.add("…prva komšinica ne zna, tražim dalje…");
        messages.add("…raspitujem se po lokalnim kafanama…");
        messages.add("…recikliram studentske spiskove…");
        messages.add("…inače, mnogo bolje pamtim lica…");
        messages.add("…skidam paučinu sa bijelih strana…");
        messages.add("…prelistavam prašnjave imenike…");
        messages.add("…izmišljam nadimke za majstore…");
        messages.add("…randomizujem biračke spiskove…");
        messages.add("…tražim Sare Konor za drugara…");
        messages.add("…ažuriram spiskove penzionera…");
        messages.add("…proučavam popis stanovništva…");
        messages.add("…baš poznaješ mnogo ljudi, zar ne?");
        messages.add("…igram se sa slovima iz supe…");
        messages.add("…raspitujem se kod komšinica…");
        messages.add("…pravim sudoku od ovog broja…");
        messages.add("…proučavam facebook profile…");
        messages.add("…izmišljam smiješne nadimke…");
        messages.add("…upoređujem parne i neparne…");
        messages.add("…sortiram Jelene po visini…");
        messages.add("…sortiram Ane po boji kose…");
        messages.add("…ovo će biti ozbiljna pretraga…");
        messages.add("…raspitujem se na trafici…");
        messages.add("…pretražujem rijetka imena…");
        messages.add("…hakujem telko operatere…");
        messages.add("…čekam izvod iz opštine…");
        messages.add("…randomizujem prezimena…");
        messages.add("…raspitujem se po kraju…");
        messages.add("…recikliram žute strane…");
        messages.add("…listam stare rokovnike…");
        messages.add("…konsultujem se sa šamanom…");
        messages.add("…prebrojavam Petroviće…");
        messages.add("…angažujem hakere po svijetu…");
        messages.add("…imam riječ od 10 slova…");
        messages.add("…skeniram vizit karte…");
        messages.add("…anketiram penzionere…");
        messages.add("…kad nađem broj, častiš…");
        messages.add("…vraćam kvačice na C…");
        messages.add("…surfujem internetom…");
        messages.add("…tražim po dark webu…");
        messages.add("…uh, baš težak neki broj…");
        messages.add("…rešavam ukrštenice…");
        messages.add("…nosim tetki lijek…");
        messages.add("…šazamujem pjesmu…");
        messages.add("…Ema, Ena, Ela…");
        messages.add("…obilazim parohiju…");
        messages.add("…gledam u pasulj…");
        messages.add("…gledam u kafu…");
        messages.add("…smišljam imena za bebe…");
        messages.add("…učitavam kineska slova…");

        return messages;
    }

}
