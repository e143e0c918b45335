/*
 * Shows a splash screen with the installed version name, fixes one stored article once, then opens
 * the next screen. The activity runs on a subclass that AndroidAnnotations generates to inject the
 * view and preferences and to route the annotated methods onto the right threads. onAfterViews
 * runs once the views are bound and calls updateDB. updateDB runs off the UI thread, makes a
 * one-time database update guarded by a preference flag, and ends by calling proceedToNext.
 * proceedToNext runs back on the UI thread two seconds later, starts either the first-run screen
 * or the main screen, and closes the splash.
 */
package com.melrevex.android.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.model.Article;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.sql.SQLException;
import java.util.List;

/**
 * The layout must contain a TextView with id tv_version, and the generated SplashActivity_
 * subclass is the class that performs the injections below.
 */
@EActivity(R.layout.ac_splash)
public class SplashActivity extends SherlockActivity {

    /**
     * Injected once the content view is set, so it is only usable from onAfterViews onward.
     */
    @ViewById(R.id.tv_version)
    protected TextView mVersion;

    /**
     * Generated typed wrapper over SharedPreferences that holds both flags read here,
     * isAboutBugDone and isFirstRun.
     */
    @Pref
    protected MelreVexPrefs_ mPrefs;

    @AfterViews
    protected void onAfterViews (){
        try {
            // Looks up this app's own package; flags 0 requests no extra data, and the basic
            // fields such as versionName are still filled in.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception has to be caught even for our own package; if it happens, an
            // empty label is shown instead of a version.
            mVersion.setText("");
        }
        // Called on the UI thread, but the @Background annotation makes the generated override
        // hand the work to a background executor, so this call returns at once.
        updateDB();
    }

    @Background
    protected void updateDB () {
        // One-time repair of the About article when its link is missing
        if (!mPrefs.isAboutBugDone().get()){
            try {
                // The DAO query runs here, off the UI thread. It returns every row whose
                // article_id column equals 29971, and only the first row is examined.
                List<Article>  results = MelreVexApp_.get().getOrmHelper().getArticleDao().queryForEq("article_id", 29971);
                // Guards against a null list, an empty list and a null first element, so get(0)
                // below cannot throw.
                if (results != null && results.size() > 0 && results.get(0) != null) {
                    final Article article = results.get(0);
                    // Only an article whose href is null or blank after trimming is rewritten; one
                    // that already has a non-blank link is left untouched.
                    if (article.getHref() == null || results.get(0).getHref().trim().length() == 0){
                        article.setHref("About.aspx?SectionID=1");
                        article.setTitle("تعريف بالداعية الإسلامي الحبيب عمر بن محمد بن سالم بن حفيظ ");
                        article.setBody("<h2>نسبه وولادته:</h2>  <p>هو الداعية الإسلامي الحبيب العلامة عمر بن محمد بن سالم بن حفيظ بن عبدالله بن أبي بكر بن عيدروس بن عمر بن عيدروس بن عمر بن أبي بكر بن عيدروس بن الحسين بن الشيخ أبي بكر بن سالم بن عبدالله بن عبدالرحمن بن عبدالله بن الشيخ عبدالرحمن السقاف بن محمد مولى الدويلة بن علي بن علوي ابن الفقيه المقدم محمد بن علي بن محمد صاحب مرباط ابن علي بن علوي بن محمد صاحب الصومعة ابن علوي بن عبيد الله بن الإمام المهاجر إلى الله أحمد بن عيسى بن محمد النقيب بن علي العريضي بن جعفر الصادق بن محمد الباقر بن علي زين العابدين بن الحسين السبط بن علي بن أبي طالب وابن فاطمة الزهراء بنت سيدنا محمد خاتم النبيين صلى الله وسلم وبارك عليه وعليهم أجمعين .</p>  <p>ولد بمدينة تريم بحضرموت الجمهورية اليمنية قبيل فجر يوم الاثنين 4محرم 1383هـ&nbsp; الموافق 27مايو 1963م ، ونشأ بها . وحفظ القرآن العظيم ، وتربى تربية صالحة في أحضان والده في بيئة العلم والإيمان والأخلاق الفاضلة .</p>  <h2>أخذه وتلقيه للعلوم:</h2>  <p>&nbsp;أخذ علوم الشريعة المطهرة من قرآن وحديث وفقه وعقيدة وأصول وعلوم اللغة العربية والسلوك على أيدي من أدركهم من علماء حضرموت ومن أجلهم والده مفتى تريم، والعلماء العارفون الأفاضل الحبيب محمد بن علوي بن شهاب الدين، والحبيب المنصب أحمد بن علي بن الشيخ أبي بكر، والحبيب عبدالله بن شيخ العيدروس ، والمؤرخ البحاثة الحبيب عبدالله بن حسن بلفقيه، والمؤرخ اللغوي الحبيب عمر بن علوي الكاف ، والحبيب أحمد بن حسن الحداد، وأخيه الحبيب علي المشهور بن محمد بن سالم بن حفيظ ، والحبيب سالم بن عبدالله الشاطري ، والشيخ المفتي فضل بن عبدالرحمن بافضل . والشيخ توفيق أمان .</p>  <p>وابتدأ التدريس وعمل الدعوة إلى الله وهو في الخامسة عشر من العمر مع مواصلة التعلم والأخذ والتلقي.</p>  <p>&nbsp;</p>  <h2>انتقاله إلى البيضاء:</h2>  <p>ثم لما اشتد الوضع بسبب الحكم الشمولي الشيوعي في ذلك الوقت انتقل إلى مدينة البيضاء باليمن في أوائل شهر صفر عام 1402هـ الموافق  ديسمبر 1981م مواصلا التعليم والدعوة إلى الله وأقام في رباط الهدار بالبيضاء وقد أخذ فيه عن الإمام العارف الحبيب محمد بن عبدالله الهدار ، والعلامة الحبيب زين بن إبراهيم بن سميط، وكان حريصًا على عقد الدروس والمجامع العلمية، كثيرَ الخروج للدعوة إلى الله في مختلف مناطق البيضاء والحديدة وتعز التي كان يتردد عليها كثيرا للأخذ عن الحبيب العلامة المسند إبراهيم بن عمر بن عقيل.</p>  <h2>تردده على الحرمين الشريفين:</h2>  <p>وتردد على الحرمين الشريفين بدءا من شهر رجب عام 1402هـ الموافق  إبريل 1982 م، وأخذ عن الإمام العارف الداعية الحبيب عبدالقادر بن أحمد السقاف ، والعارف الداعية الحبيب أحمد مشهور بن طه الحداد ، والعارف العلامة أبي بكر العطاس بن عبدالله الحبشي ، وأخذ الإجازة في الأسانيد عن المسند الشيخ محمد يس الفاداني ، والعلامة محدث الحرمين السيد محمد بن علوي المالكي وغيرهم ...</p>  <h2>انتقاله إلى عمان ثم مدينة الشحر بمحافظة حضرموت:</h2>  <p>وفي منتصف عام 1411هـ توجه إلى سلطنة عمان الشقيقة، بطلبٍ من أعيان منطقة صلالة،&nbsp; فأقام فيها مدة سنة ونصف تقريبا داعيا ومعلما ومذكرا بهدي المصطفى صلى الله عليه وآله وسلم، حيث حرص على عقد الدروس وتقريب الشباب وتبصيرهم بأمور دينهم.</p>  <p>وفي عام 1413هـ  الموافق 1992 م انتقل إلى مدينة الشحر بمحافظة حضرموت حيث واصل إقامة الدروس في رباط الشحر للدراسات الإسلامية بعد افتتاحه بعد أن \u0623\u064f\u0645\u0651\u0650\u0645 في عهد الحكم الشيوعي، وأقام فيها فترة من الزمان داعيا معلما ، قصده الكثير من الطلاب من نواحي متعددة من الجمهورية اليمنية وبعض مناطق جنوب شرق آسيا.</p>  <h2>انتقاله إلى مدينة تريم:</h2>  <p dir=\"rtl\">ثم انتقل منها إلى مدينة تريم حيث استقر به المقام فيها واستقبل أعداد الطلاب القادمين عليه من أنحاء مختلفة من العالم. وابتدأ تأسيس دار المصطفى بتريم للدراسات الاسلاميه عام 1414هـ 1994م، الذي يسعى إلى غرسِ الإرث النبوي في ذواتٍ تنشره على الأسس التالية:</p>  <p dir=\"rtl\">1- &nbsp;تعليم العلوم الشرعية بالسند المتصل على وجه التحقيق والطريقة الموروثة مع الأخذ بالوسائل والأساليب الحديثة النافعة والربط بالواقع لتيسير التطبيق.</p>  <p dir=\"rtl\">2- &nbsp;تزكية النفوس بإخلاص القصد وتطهير القلب وتهذيب الأخلاق.</p>  <p dir=\"rtl\">3- &nbsp;تنمية القدرة والهمة في حسن البيان وإيصال الخير إلى أوسع نطاق ممكن.</p>  <p>وبعد مواصلة التدريس تم الافتتاح الرسمي لمبنى الدار في يوم الثلاثاء 29 ذي الحجة 1417هـ، الموافق 6 مايو 1997م، ولم يزل يتوافد عليه الطلاب والزائرون من مختلف أنحاء العالم، وافتتح المتخرجون من الدار مراكز للتدريس والدعوة إلى الله في عدد من الدول.  <br />كما أن له حفظه الله اهتماما بالغًا بنشر التوعية الدينية في مدينة تريم وأقام مجالس متعددة أهمها جلسة الاثنين الأسبوعية التي تعقد في ساحة عامة وسط المدينة ويحضرها المئات من أبناء المدينة ،  وله زيارات متعددة إلى مناطق مختلفة في ربوع الوطن اليمني من أقصاه إلى أقصاه وله العديد من المحاضرات في الجامعات والمعاهد والأندية اليمنية.</p>  <p>&nbsp;</p>  <h2>رحلاته:</h2>  <p>له العديد من الرحلات في الدعوة إلى الله ونشر العلم الشرعي إلى مختلف الأقطار كالشام ومصر والسودان والهند وباكستان وأندونيسيا وماليزيا وسنقافورة وبروناي وسيريلانكا، وكينيا وتنزانيا وجزر القمر ودول الخليج واتصل بأسانيد كثير من العلماء في تلك الأقطار.<br />كما شارك في حضور عدد من المؤتمرات الإسلامية كان من آخرها:</p>  <ol> </ol>   <ul>  <li>المؤتمر الثاني عشر لمجمع البحوث الإسلامية تحت رعاية الأزهر الشريف بعنوان ( هذا هو الإسلام ) الذي عقد في مدينة القاهرة عاصمة جمهورية مصر العربية في 3صفر 1422هـ الموافق 16إبريل 2002م.</li>  <li>ملتقى العلماء العالمي في ماليزيا بعنوان ( الإسلام في عصر العولمة ) في الفترة من11- 13جماد أول 1424هـ الموافق 10- 12يوليو 2003م .</li>  <li>مؤتمر ( هذا هو الإسلام ) المنعقد في سيريلانكا في شهر محرم 1423هـ.</li>  <li>مؤتمر ( الهدي النبوي في الدعوة والإرشاد ) الذي نظمته وزارة العدل والشئون الإسلامية والأوقاف بدولة الإمارات العربية المتحدة في الفترة من 11- 16 رمضان 1425 هـ.</li>  <li>مؤتمر ( نحن والآخر ) الذي نظمته وزارة الأوقاف والشئون الإسلامية بدولة الكويت في الفترة من 6 - 8 صفر الخير 1427هـ.</li>  <li>مؤتمر الحوار لإسلامي المسيحي في جامعة كمبريدج في بريطانيا من 11- 15 شوال 1429هـ الموافق 11 - 15 أكتوبر 2008م.</li>  </ul>  <ol> </ol>  <h2>مؤلفاته وإصداراته:</h2>  <p>له الكثير من الإصدارات السمعية والمرئية، والمؤلفات منها:</p>  <ol>  <li>إسعاف طالبي رضا الخلاق ببيان مكارم الأخلاق .</li>  <li>الخطاب الإسلامي في المؤسسات الدينية.</li>  <li>شرح منظومة السند العلوي.</li>  <li>خلُقنا.</li>  <li>الذخيرة المشرفة ( وقد ترجم بعدة لغات ) .</li>  <li>خلاصة المدد النبوي في الأذكار.</li>  <li>الضياء اللامع بذكر مولد النبي الشافع.</li>  <li>الشراب الطهور في ذكر سيرة بدر البدور.</li>  <li>فيض الإمداد في خطب الجمعة والكسوفين والاستسقاء والأعياد.</li>  <li>المختار من شفاء السقيم</li>  <li>ثقافة الخطيب . </li>  <li>نور الإيمان من كلام حبيب الرحمن.</li>  <li>ديوان شعر بعنوان ( فائضات المن من رحمات وهاب المنن) . تحت الطبع .</li>  <li>الخطاب الإسلامي في المؤسسات الدينية.</li>  <li>مملكة القلب والأعضاء.</li>  <li>توجيهات الطلاب. </li>  </ol>  <p>كما أن له الكثير من برامج التوعية الدينية ودروس متعددة ومقابلات في كثير من القنوات الفضائية .<br /> ولم يزل مواصلا التدريس والدعوة إلى الله تعالى وبذل الوسع في ذلك.. وفقه الله وعفا عنه ولطف به وتقبل منه والمسلمين.</p>");
                        // The href, title and body set above are written back together in this
                        // single update of the same object.
                        MelreVexApp_.get().getOrmHelper().getArticleDao().update(article);
                    }
                }
            } catch (SQLException ignored) {

            }
            // Placed after the try block, so the flag is stored even when the query or update
            // threw a SQLException; later launches then skip the repair instead of retrying it.
            mPrefs.isAboutBugDone().put(true);
        }
        // Reached whether or not the repair ran, so navigation always follows; the annotation on
        // proceedToNext moves the call back onto the UI thread.
        proceedToNext();
    }

    /**
     * The generated override posts this to the main thread 2000 ms after it is called. Because
     * updateDB calls it only at its end, the two-second wait starts after the database work
     * finishes.
     */
    @UiThread(delay = 2000)
    protected void proceedToNext () {
        Intent welcomeIntent;
        // The first-run flag is only read here, never changed. It picks between the generated
        // underscore classes, which must be the ones launched so their own injections run.
        if (mPrefs.isFirstRun().get()) {
            welcomeIntent = new Intent(this, InitActivity_.class);
        } else {
            welcomeIntent = new Intent(this, MainActivity_.class);
        }
        startActivity(welcomeIntent);
        // Removes the splash from the back stack, so pressing Back on the next screen does not
        // return here.
        finish();
    }

}
