/*
 * Shows one order as a list row: type label, creation date, gender and country, progress, and a
 * photo that arrives asynchronously. setOrder fills every view and registers the row with the
 * shared ImageLoader as the completer for the order's image URL, first cancelling its job for the
 * previous order's URL. onReceiveImage shows a drawable only if its URI still matches the current
 * order, so a row reused for another order ignores images that arrive late. Taps on the highlight
 * background go to the Listener set through setListener.
 */
package ru.obnevel.vk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import ru.obnevel.vk.data.ImageLoader;
import ru.obnevel.vk.data.RlOrder;
import ru.obnevel.vk.views.RoundedImageView;

public class ListItemOrder extends FrameLayout
						   implements ImageLoader.Completer {

	/**
	 * One formatter is shared by every row; the pattern gives day.month.year hours:minutes, for
	 * example "05.03.2015 14:07".
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat mDateFormat= new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Интерфейс обратного вызова для уведомления о событиях
	 */
	public interface Listener {
		/**
		 * Receives the tapped row itself, so the handler can read the order through getOrder().
		 */
		void onSelected(ListItemOrder item);
	}


	//
	// Поля
	//
	private Resources           mResources;
	private RlOrder             mOrder;
	/**
	 * Background for fully completed orders, read once here and applied in setOrder.
	 */
	private final int			 mLtGreenColor;
	private AnimatedFrameLayout mBgItem;
	private RoundedImageView    mImagePhoto;
	private TextView            mTextType;
	private TextView            mTextCompleted;
	private TextView            mTextSexCountry;
	private TextView            mTextDateTime;

	//
	// Поля для работы в качестве обозревателя
	//
	private Listener mListener;
	

	//
	// Конструкторы
	//

	public ListItemOrder(Context context) {
		this(context, null);
	}

	public ListItemOrder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mResources= context.getResources();

		//
		// Создать элемент
		//
		LayoutInflater.from(context).inflate(R.layout.listitem_order, this, true);
		
		//
		// Цвета
		//
		Resources res= context.getResources();
		mLtGreenColor= res.getColor(R.color.app_lt_green);

		// The pressed colour and the circle colour both come from the same black resource.
		int itemsTapedColor= res.getColor(R.color.app_black);
		int itemsCircleColor= res.getColor(R.color.app_black);
		
		//
		// Подсветка
		//
		mBgItem= (AnimatedFrameLayout)findViewById(R.id.bgItem);
		mBgItem.setBackgroundTapedColor(itemsTapedColor);
		mBgItem.setCircleColor(itemsCircleColor);
		
		//
		// Регистрировать события нажатия
		//
		mBgItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made before setListener is called, or after it is given null, are dropped.
				if (mListener != null)
					mListener.onSelected(ListItemOrder.this);
			}
		});

		//
		// Получить элементы
		//
		mImagePhoto= (RoundedImageView)findViewById(R.id.imagePhoto);
		mTextType= (TextView)findViewById(R.id.textType);
		mTextCompleted= (TextView)findViewById(R.id.textCompleted);
		mTextSexCountry= (TextView)findViewById(R.id.textSexCountry);
		mTextDateTime= (TextView)findViewById(R.id.textDateTime);
		
	}

	
	//
	// Свойства
	//
	
	/**
	 * Установить заказ, данные которого будут показаны в элементе
	 */
	public void setOrder(RlOrder order) {
		//
		// Отменить предыдущее задание на загрузку фотографии
		//
		if (mOrder != null) {
			// Removes this row's pending load for the old image, so a reused row does not keep a
			// job for an order it no longer shows.
			String imageUrl= mOrder.getImageUrl();
			if (imageUrl != null)
				ImageLoader.getInstance(getContext()).removeJob(imageUrl, this);
		}
		
		//
		// Заполнить элементы
		//
		
		mOrder= order;
		
		//
		// Тип
		//
		switch (mOrder.getType()) {
		// The type strings go through Html.fromHtml, so any markup in those resources is rendered
		// rather than shown as text.
		case Like:
			mTextType.setText(
					Html.fromHtml(
							getContext().getResources().getString(R.string.order_item_type_likes)));
			break;
			
		case Fun:
			mTextType.setText(
					Html.fromHtml(
							getContext().getResources().getString(R.string.order_item_type_followers)));
			break;

		case Group:
			mTextType.setText(
					Html.fromHtml(
							getContext().getResources().getString(R.string.order_item_type_group)));
			break;

		// Any other order type leaves the label empty.
		default:
			mTextType.setText("");
			break;
		}
		
		//
		// Дата
		//
		mTextDateTime.setText(mDateFormat.format(mOrder.getCreatedDate()));
		
		
		//
		// Пол и страна
		//
		mTextSexCountry.setText(
				new StringBuilder(mResources.getString(mOrder.getGender().getOrderText()))
					.append("/")
					.append(mResources.getString(mOrder.getCountry().getOrderText()))
				.toString());
		
		//
		// Выполнение и цвета
		//
		int all= mOrder.getLikeCount();
		// Progress is counted in likes: getLikeCount is the target and getLikeReady is the number
		// done so far.
		int current= mOrder.getLikeReady();
		
		// With 3 of 10 done, the progress text is shown with a square photo on a transparent row.
		// With 10 of 10 done, or more than 10, the completed text is shown with a rounded photo on
		// a light green row.
		if (current < all) {
			mTextCompleted.setText(Html.fromHtml(
						mResources.getString(R.string.order_item_progress, current, all)));
			mImagePhoto.setIsRounded(false);
			setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			mTextCompleted.setText(Html.fromHtml(
						mResources.getString(R.string.order_item_completed, current, all)));
			mImagePhoto.setIsRounded(true);
			setBackgroundColor(mLtGreenColor);
		}
		
		
		//
		// Изображение
		//
		
		// сбросить
		mImagePhoto.setImageDrawable(null);
		
		// получить изображение
		if (mOrder != null) {
			// The image is requested by URL, and the loader is given the key "order" followed by
			// the image id.
			String imageUrl= mOrder.getImageUrl();
			if (imageUrl != null)
				ImageLoader.getInstance(getContext())
					.addJob(order.getImageUrl(), "order"+order.getImageId(), this);
		}
	}
	
	/**
	 * Получить заказ, данные которого отображаются в элементе
	 */
	public RlOrder getOrder() {
		return mOrder;
	}
	
	
	
	//
	// Обратные вызовы ImageLoader.Completer
	//
	@Override
	public void onReceiveImage(Drawable drawable, String uri) {
		// Drops images for any URL other than the current order's, since the row may have been
		// rebound since the request.
		if (mOrder != null && uri.equals(mOrder.getImageUrl()))
			mImagePhoto.setImageDrawable(drawable);
	}
	
	
	//
	// Функции
	//
	public void setListener(Listener listener) {
		// Replaces any earlier listener; passing null turns tap notifications off.
		mListener= listener;
	}
}
